/*
 * Drives a course information screen: it fetches the course's data from ServidorInformacion,
 * exposes it through a StateFlow, and sends edits whose responses replace the local data. mostrar
 * sets the session uid and course and then calls cargar, so it must run before cargar or any
 * action does anything. Each coroutine records the uid and course it started with and discards its
 * result if the session or course changed meanwhile. The guardando flag allows one action at a
 * time, and the subscription link has its own cargando flag, kept inside enlace.
 */
package com.valdaro.xq.ui.main

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Controla la pantalla de Información: la carga una vez por curso, con recarga manual, y aplica
 * las acciones contra el servidor. La respuesta del servidor trae los datos ya actualizados y
 * refrescan el estado local.
 */
class ControlInformacion(
    private val scope: CoroutineScope,
    private val servidor: ServidorInformacion,
    /** Se invoca tras guardar/eliminar un horario. */
    private val alCambiarHorarios: () -> Unit = {}
) {
    // Single source of truth; all writes go through update or value so observers of estado see
    // every change.
    private val _estado = MutableStateFlow(EstadoInformacion())
    val estado: StateFlow<EstadoInformacion> = _estado.asStateFlow()

    // Session whose data is shown; while null, cargar, every action and pedirEnlace return without
    // doing anything.
    private var uid: String? = null
    // Only the current load job; actions and link requests are not tracked here, so they are never
    // cancelled.
    private var carga: Job? = null

    /**
     * Muestra el curso; carga solo si aún no se tiene. Cambiar de curso vacía los datos y vuelve
     * a cargar; entrar otra vez al curso ya mostrado no recarga.
     */
    fun mostrar(uid: String, curso: CursoDestinoOption) {
        val actual = _estado.value
        // Example: same uid and course with cargando true returns here, but after a failed first
        // load (cargada and cargando both false) the same call loads again.
        if (this.uid == uid && actual.curso == curso && (actual.cargada || actual.cargando)) return
        // A new session clears everything, including enlace, before the course is set.
        if (this.uid != uid) {
            this.uid = uid
            _estado.value = EstadoInformacion() // sesión cambiada: no mostrar el curso de otro
        }
        carga?.cancel()
        // Drops the previous course's data and error but keeps enlace, since pedirEnlace requests
        // the link without naming a course.
        _estado.update { EstadoInformacion(curso = curso, enlace = it.enlace) }
        cargar()
    }

    /** Carga (o recarga) la información del curso mostrado desde el servidor. */
    fun cargar() {
        val uid = this.uid ?: return
        val curso = _estado.value.curso ?: return
        // Cancels any earlier load so only one fetch writes results; its CancellationException is
        // rethrown below, not shown as an error.
        carga?.cancel()
        _estado.update {
            it.copy(cargando = true, error = null)
        }
        // Captures the uid and course of this call; a result arriving after a session or course
        // change fails this check.
        fun vigente(e: EstadoInformacion) = this.uid == uid && e.curso == curso
        carga = scope.launch {
            try {
                val resultado = parseInformacion(servidor.obtener(pedidoDe(curso)))
                _estado.update {
                    // A stale result leaves the state untouched, including the cargando flag the
                    // newer load set.
                    if (!vigente(it)) return@update it
                    it.copy(
                        cargada = true,
                        cargando = false,
                        pausada = resultado.pausada,
                        informacion = resultado.informacion
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not turned into an error message by the catch below.
                throw e
            } catch (e: Exception) {
                _estado.update {
                    if (!vigente(it)) return@update it
                    // A non-blank ErrorCalendario message is shown as is; otherwise the text
                    // depends on cargada, since after an earlier success the old data stays on
                    // screen.
                    val mensaje = (e as? ErrorCalendario)?.message?.takeIf { m -> m.isNotBlank() }
                        ?: if (it.cargada) {
                            "No se pudo actualizar: se muestra lo último que se cargó."
                        } else {
                            "No se pudo cargar la información del curso. Revisá tu conexión."
                        }
                    it.copy(cargando = false, error = mensaje)
                }
            }
        }
    }

    /** Identifica el curso por su pizarra o, si no tiene, por institución, turno y división. */
    private fun pedidoDe(curso: CursoDestinoOption): Map<String, Any?> {
        // Example: a course with pizarraId sends only that key; without one it sends institucion,
        // turno and division, any of which may be null.
        val pizarraId = curso.pizarraId
        return if (pizarraId != null) {
            mapOf("pizarraId" to pizarraId)
        } else {
            mapOf(
                "institucion" to curso.institucion,
                "turno" to curso.turno,
                "division" to curso.division
            )
        }
    }

    // --- Acciones ---

    fun guardarTexto(texto: String, onListo: () -> Unit, onError: (String) -> Unit) {
        // The text is trimmed and cut to 4000 characters before sending.
        gestionar(
            datos = mapOf("accion" to "guardarTexto", "texto" to texto.trim().take(4000)),
            alternativa = "No se pudo guardar la información.",
            onListo = onListo,
            onError = onError
        )
    }

    fun guardarHorario(horario: HorarioClase, onListo: () -> Unit, onError: (String) -> Unit) {
        // A validation message goes straight to onError and no request is made.
        horario.error()?.let { onError(it); return }
        gestionar(
            datos = mapOf("accion" to "guardarHorario", "horario" to horario.datos()),
            alternativa = "No se pudo guardar el horario.",
            onListo = { alCambiarHorarios(); onListo() },
            onError = onError
        )
    }

    fun eliminarHorario(id: String, onListo: () -> Unit, onError: (String) -> Unit) {
        gestionar(
            datos = mapOf("accion" to "eliminarHorario", "id" to id),
            alternativa = "No se pudo eliminar el horario.",
            onListo = { alCambiarHorarios(); onListo() },
            onError = onError
        )
    }

    fun guardarRecordatorio(
        recordatorio: RecordatorioClases,
        onListo: () -> Unit,
        onError: (String) -> Unit
    ) {
        recordatorio.error()?.let { onError(it); return }
        // alumnos is sent as true only when the reminder is active.
        gestionar(
            datos = mapOf(
                "accion" to "guardarRecordatorio",
                "recordatorio" to mapOf(
                    "activo" to recordatorio.activo,
                    "minutosAntes" to recordatorio.minutosAntes,
                    "alumnos" to (recordatorio.activo && recordatorio.alumnos)
                )
            ),
            alternativa = "No se pudo guardar el aviso.",
            onListo = onListo,
            onError = onError
        )
    }

    /** Registra un documento a partir de la ruta de su archivo en el almacenamiento. */
    fun agregarDocumento(
        storagePath: String,
        fileName: String,
        titulo: String,
        asignatura: String?,
        onListo: () -> Unit,
        onError: (String) -> Unit
    ) {
        gestionar(
            datos = buildMap {
                put("accion", "agregarDocumento")
                put("storagePath", storagePath)
                put("fileName", fileName.take(260))
                put("titulo", titulo.trim().take(200))
                // Null or blank asignatura is left out of the request entirely.
                if (asignatura != null && asignatura.isNotBlank()) {
                    put("asignatura", asignatura)
                }
            },
            alternativa = "No se pudo agregar el documento.",
            onListo = onListo,
            onError = onError
        )
    }

    fun eliminarDocumento(id: String, onListo: () -> Unit, onError: (String) -> Unit) {
        gestionar(
            datos = mapOf("accion" to "eliminarDocumento", "id" to id),
            alternativa = "No se pudo eliminar el documento.",
            onListo = onListo,
            onError = onError
        )
    }

    /**
     * Aplica una acción en el servidor: la respuesta trae la información actualizada, que se
     * refleja localmente al instante. onListo se invoca fuera del update.
     */
    private fun gestionar(
        datos: Map<String, Any?>,
        alternativa: String,
        onListo: () -> Unit,
        onError: (String) -> Unit
    ) {
        val uid = this.uid ?: return
        val curso = _estado.value.curso ?: return
        val pizarraId = if (curso.pizarraId != null) null else curso
        // While an action is in flight, further calls return at once and neither callback runs.
        if (pizarraId == null || _estado.value.guardando) return
        _estado.update { it.copy(guardando = true) }
        scope.launch {
            try {
                // The action fields and the course keys share no names, so the merged map keeps
                // both.
                val data = servidor.gestionar(datos + pedidoDe(curso))
                // A null response or a non-map informacion reaches the parser as null.
                val informacion = parseDatosInformacion(data?.get("informacion") as? Map<*, *>)
                // After a session change the response is dropped and onListo is not called.
                if (this@ControlInformacion.uid != uid) return@launch
                // Data is applied only if the shown course still matches the one captured at
                // launch; a null result keeps the previous informacion.
                _estado.update { s ->
                    if (s.curso != pizarraId) {
                        s.copy(guardando = false) // cambió de curso mientras tanto
                    } else {
                        s.copy(
                            guardando = false,
                            cargada = true,
                            informacion = informacion ?: s.informacion
                        )
                    }
                }
                // Called after update because update may run its lambda more than once under
                // contention.
                onListo()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // After a session change neither the state nor onError is touched.
                if (this@ControlInformacion.uid != uid) return@launch
                _estado.update { it.copy(guardando = false) }
                val mensaje = (e as? ErrorCalendario)?.message?.takeIf { it.isNotBlank() } ?: alternativa
                onError(mensaje)
            }
        }
    }

    // --- Enlace de suscripción del calendario ---

    /** Pide el enlace para suscribirse al calendario; con regenerar se descarta el actual. */
    fun pedirEnlace(regenerar: Boolean = false, onListo: (String) -> Unit = {}) {
        val uid = this.uid ?: return
        // Only one link request runs at a time.
        if (_estado.value.enlace?.cargando == true) return
        _estado.update {
            // Regenerating hides the old URL while loading; otherwise it stays visible.
            it.copy(
                enlace = EnlaceSuscripcion(url = if (regenerar) null else it.enlace?.url, cargando = true)
            )
        }
        scope.launch {
            try {
                val data = servidor.enlaceCalendario(regenerar)
                // A missing or non-string url becomes an exception, so the catch marks the link as
                // failed.
                val url = data?.get("url") as? String
                    ?: throw IllegalStateException("El servidor no devolvió el enlace.")
                if (this@ControlInformacion.uid != uid) return@launch
                // If cerrarEnlace ran meanwhile, the link stays closed, yet onListo still receives
                // the URL.
                _estado.update { if (it.enlace == null) it else it.copy(enlace = EnlaceSuscripcion(url = url)) }
                onListo(url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (this@ControlInformacion.uid != uid) return@launch
                _estado.update {
                    // On failure the previous URL is replaced, so only the error flag remains.
                    if (it.enlace == null) it else it.copy(enlace = EnlaceSuscripcion(error = true))
                }
            }
        }
    }

    /** Descarta el estado del enlace. */
    fun cerrarEnlace() = _estado.update { it.copy(enlace = null) }

    // Clearing uid makes running actions and link requests drop their results, because their
    // captured uid no longer matches.
    fun reiniciar() {
        carga?.cancel()
        uid = null
        _estado.value = EstadoInformacion()
    }
}
