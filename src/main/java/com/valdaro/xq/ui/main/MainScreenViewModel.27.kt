package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class MainScreenViewModel(private val appContext: Context?) : ViewModel() {
    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private val calendario = ControlCalendario()

    val informacion = ControlInformacion()

    fun subirDocumentoInformacion(uri: Uri, titulo: String, asignatura: String?, onListo: () -> Unit, onError: (String) -> Unit) {
        val state = _dashboardState.value
        val context = appContext
        if (context == null) {
            onError("No se pudo leer el archivo.")
            return
        }
        // Only a course without a pizarraId is accepted as the target.
        val curso = (informacion.estado.value).curso?.takeIf { it.pizarraId == null }
        if (state.isAlumnoReadOnly() || curso == null) {
            onError("Elegí un curso.")
            return
        }
        viewModelScope.launch {
            var pathSubido: String? = null
            try {
                val archivo = leerArchivo(context, uri)
                val lectura = archivo.bytes.size.toLong()
                verificarCuota(lectura)
                // The millisecond prefix keeps two uploads with the same file name from
                // overwriting each other.
                val path = "documentosAsignaturas/${state.uid}/${curso.topic}/informacion-del-curso/${System.currentTimeMillis()}_${safeFileName(archivo.nombre)}"
                // Set only once the path is built, so failures while reading the file or checking
                // the quota leave it null and nothing is deleted.
                pathSubido = path
                val metadata = StorageMetadata.Builder().setContentType(archivo.mime).build()
                FirebaseStorage.getInstance().reference.child(path).putBytes(archivo.bytes, metadata).await()
                val registrado = path
                // If registration fails, the uploaded file is deleted in a separate coroutine and
                // onError runs right away without waiting for the delete.
                informacion.agregarDocumento(registrado, archivo.nombre, titulo, asignatura, onListo) { e ->
                    // Si no se pudo registrar, se borra el archivo ya subido.
                    viewModelScope.launch {
                        runCatching { FirebaseStorage.getInstance().reference.child(registrado).delete().await() }
                    }
                    onError(e)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops; the generic catch
                // below would otherwise report it as an upload error.
                throw e
            } catch (e: Exception) {
                val msg = when {
                    // These two exception types carry a message that is shown as is; without one,
                    // a generic text is used.
                    e is IllegalArgumentException || e is IllegalStateException -> e.message ?: "No se pudo subir el archivo."
                    e is StorageException -> "No se pudo subir el archivo: puede que no te alcance el espacio. Revisá tu cuota."
                    else -> "No se pudo subir el archivo. Revisá tu conexión."
                }
                // Delete errors are swallowed so the user sees the original upload message.
                pathSubido?.let { try { FirebaseStorage.getInstance().reference.child(it).delete().await() } catch (_: Throwable) {} }
                onError(msg)
            }
        }
    }

    /** Del calendario del alumno: abre la sección Inicio y la pizarra del
        trabajo en su pestaña 1. Del calendario del profe: abre los documentos
        del curso del trabajo. En ambos casos marca el elemento del calendario. */
    fun abrirTrabajoDesdeCalendario(elemento: ElementoCalendario) {
        val state = _dashboardState.value
        val trabajo = elemento.trabajo ?: return
        val ok = if (state.isAlumnoReadOnly()) {
            state.pizarrasAlumno.find { it.id == trabajo.pizarraId }?.let { plan ->
                abrirSeccion(DashboardSection.INICIO)
                abrirPizarraAlumno(plan, 1)
                true
            } ?: false
        } else {
            elegirCursoExistente(state, elemento)?.also { nombre ->
                setDocumentosTab(1)
                _dashboardState.update { it.copy(trabajoResaltado = nombre) }
                selectSection(DashboardSection.DOCUMENTOS)
            } != null
        }
        if (!ok) {
            setFeedback("Ese trabajo práctico es de un curso que ya no está en tu lista.", true)
            return
        }
        // Set only when the board or course was found.
        _dashboardState.update { it.copy(trabajoResaltadoId = elemento.id) }
    }

    /** Busca entre las instituciones el curso del elemento (materia, turno y
        división) y encuadra la vista en él. Devuelve la materia, o null si el
        curso ya no está en la lista. */
    private fun elegirCursoExistente(state: XqDashboardState, elemento: ElementoCalendario): String? {
        val entrada = elemento.curso ?: return null
        val clave = entrada.clave ?: return null
        val materia = FcmCourseManager.normalizeCoursePart(elemento.asignatura)
        state.instituciones.forEach { inscripcion ->
            val inst = instLabelOf(inscripcion)
            val curso = cursosDeMaterias(state, inst).find { c ->
                FcmCourseManager.normalizeCoursePart(c.materia) == materia &&
                    CursoDestinoOption(inst, c.turno, c.division).clave == clave
            } ?: return@forEach
            _dashboardState.update {
                val encuadrado = applyCascadeAndFilter(it.copy(institucion = inst, turno = curso.turno))
                    .copy(turno = curso.turno, division = curso.division, asignatura = curso.materia)
                val filtrado = applyCascadeFromDivision(encuadrado)
                // Matched case-insensitively; falls back to the course's own subject if the
                // filtered list lacks it.
                val elegida = filtrado.asignaturas.find { a -> a.equals(curso.materia, ignoreCase = true) }
                    ?: curso.materia
                withFilteredGroup(filtrado.copy(asignatura = elegida))
            }
            // The first institution with a matching course wins; later ones are not searched.
            return curso.materia
        }
        return null
    }

    fun guardarFechaCalendario(formulario: FormularioCalendario, onListo: () -> Unit, onError: (String) -> Unit) {
        // Returns without calling either callback.
        if (!_dashboardState.value.isLoggedIn() || _dashboardState.value.isAlumnoReadOnly()) return
        calendario.guardar(formulario, { onListo() }, onError)
    }

}
