package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.parseIsoMillis
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// This file holds one part of MainScreenViewModel: the course board loading, the scheduled
// messages, parsing of board resources, FCM course topics and calendar actions. The members
// below are declared in other parts of the class and are used here:
// fun navigateBack(): Boolean
// fun volverAMisPizarras()
// internal fun setFeedback(message: String, isError: Boolean)
// fun etiquetaDeCurso(curso: CursoDestinoOption): String?
class MainScreenViewModel : ViewModel() {
    private val calendario = ControlCalendario
    internal val _dashboardState = MutableStateFlow(XqDashboardState());

    private val historialSecciones = ArrayDeque<DashboardSection>()

    private var ownSubmissionsJob: Job? = null

    private var pizarraJob: Job? = null

    private var programadosJob: Job? = null

    // Reports a saved calendar date (general dates go to every course) and then runs the follow-up action.
    private fun guardarFechaCalendarioDone(calendario: FormularioCalendario, model: MainScreenViewModel, function: () -> Unit) {
        // General dates ignore the chosen course and are reported for all courses.
        val destinoTexto = calendario.curso
            ?.takeIf { !calendario.general }
            ?.let { model.etiquetaDeCurso(it) }
            ?: "todos tus cursos"
        // A null id means the entry was new, so the message says it was added rather than saved.
        val accion = if (calendario.id == null) "Se agregó" else "Se guardó"
        model.setFeedback("$accion «${calendario.titulo.trim()}» para $destinoTexto.", false)
        function()
    }

    fun eliminarFechaCalendario(elemento: ElementoCalendario) {
        // Read-only students and logged-out users cannot delete calendar entries, so the call is
        // ignored.
        if (!_dashboardState.value.isLoggedIn) return
        if (_dashboardState.value.isAlumnoReadOnly) return
        calendario.eliminar(elemento, onSuccess = {
            setFeedback("Se eliminó «${elemento.titulo}».", false)
        }, onError = { setFeedback(it, true) })
    }

    fun volverDesdePizarra() {
        volverAMisPizarras()
        // When the board was opened from the calendar, this also pops back to it.
        // volverAMisPizarras runs first, so this happens after leaving the board.
        if (historialSecciones.lastOrNull() == DashboardSection.CALENDARIO) {
            navigateBack()
        }
    }

    fun loadPizarra(curso: CursoDestinoOption, loadMore: Boolean = false) {
        val current = _dashboardState.value
        if (!current.isLoggedIn || current.deviceWaitUntilMillis != null || current.isSigningOut) return
        if (current.isAlumnoReadOnly &&
            current.pizarrasAlumno.none { it.id == curso.pizarraId }
        ) {
            return
        }
        val isSameCurso = current.pizarraCurso == curso
        // Load-more only extends the course already shown, and never while a load is still
        // running.
        if (loadMore && (!isSameCurso || current.isLoadingPizarra)) return
        // A load-more with no stored cursor means there is no further page, so nothing runs.
        val cursor = if (loadMore) current.pizarraCursor ?: return else null
        pizarraJob?.cancel()
        // Own submissions belong to a course, so their job is cancelled only when the course
        // changes.
        if (!isSameCurso) ownSubmissionsJob?.cancel()
        // Switching course clears messages, cursor and scheduled messages. Reloading the same
        // course keeps them until the new page arrives. Student resources are cleared only when a
        // read-only student changes course.
        _dashboardState.update {
            it.copy(
                pizarraCurso = curso,
                publicacionesPizarra = if (isSameCurso) it.publicacionesPizarra else emptyList(),
                isLoadingPizarra = true,
                pizarraLoadMoreError = null,
                pizarraCursor = if (isSameCurso) it.pizarraCursor else null,
                mensajesProgramados = if (isSameCurso) it.mensajesProgramados else emptyList(),
                errorProgramados = isSameCurso && it.errorProgramados,
                documentosAsignaturas = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptyList()
                } else {
                    it.documentosAsignaturas
                },
                trabajosPracticos = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptyList()
                } else {
                    it.trabajosPracticos
                },
                entregasPropias = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptyMap()
                } else {
                    it.entregasPropias
                },
                erroresEntregasPropias = if (current.isAlumnoReadOnly && !isSameCurso) {
                    emptySet()
                } else {
                    it.erroresEntregasPropias
                }
            )
        }
        // Scheduled messages are only loaded for non-read-only users, and only on a first-page
        // load.
        if (!current.isAlumnoReadOnly && !loadMore) cargarProgramados(curso)
        pizarraJob = viewModelScope.launch {
            try {
                // Read-only students get the whole board from a callable in one response. There is
                // no paging here, so the cursor is set to null.
                if (current.isAlumnoReadOnly) {
                    val result = FirebaseFunctions.getInstance()
                        .getHttpsCallable("obtenerPizarraAlumno")
                        .withTimeout(PIZARRA_CALLABLE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .callAwait(
                            mapOf(
                                "alumnoOwnerUid" to current.uid,
                                "pizarraId" to curso.pizarraId
                            )
                        )
                    val data = result?.get("data") as? Map<*, *>
                    val rawMensajes = data?.get("mensajes") as? List<*> ?: emptyList<Any?>()
                    val firestore = FirebaseFirestore.getInstance()
                    val messages = rawMensajes.mapNotNull { item ->
                        val map = item as? Map<*, *> ?: return@mapNotNull null
                        // Entries without a string id are skipped, because the id also builds the
                        // document reference.
                        val id = map["id"] as? String ?: return@mapNotNull null
                        CursoMessage(
                            id = id,
                            texto = map["texto"] as? String ?: "",
                            creadoEnMillis = parseIsoMillis(map["createdAt"] as? String),
                            curso = curso,
                            autorUid = null,
                            autorNombre = map["autorNombre"] as? String,
                            tipo = map["tipo"] as? String ?: "anuncio",
                            reference = firestore.collection("cursoMensajes").document(id),
                            teacherColor = map["teacherColor"] as? String,
                            editable = false
                        )
                    }
                    val pizarraData = data?.get("pizarra") as? Map<*, *>
                    val parsedRecursos = parseRecursosPizarra(pizarraData)
                    _dashboardState.update {
                        // Results are dropped when the user or the selected course changed while
                        // the call was running, so a late answer never overwrites another course's
                        // board.
                        if (it.uid != current.uid || it.pizarraCurso != curso) return@update it
                        it.copy(
                            isLoadingPizarra = false,
                            publicacionesPizarra = messages,
                            pizarraCursor = null,
                            documentosAsignaturas = parsedRecursos.first,
                            trabajosPracticos = parsedRecursos.second,
                            muroDraft = "",
                            muroPendingAction = null,
                            muroEditingMessageId = null,
                            muroOpeningAttachment = false,
                            muroErrorMessage = null
                        )
                    }
                } else {
                    var query = FirebaseFirestore.getInstance().collection("cursoMensajes")
                        .whereEqualTo("alumnoOwnerUid", current.uid)
                        .whereEqualTo("pizarraId", curso.pizarraId)
                        .orderBy("createdAt", Query.Direction.DESCENDING)
                    // The cursor is the data map of the last document already shown. Paging
                    // resumes after its createdAt value in the same descending order.
                    cursor?.get("createdAt")?.let { query = query.startAfter(it) }
                    val snap = query.limit(PIZARRA_PAGE_SIZE).get().await()
                    // A full page is taken to mean more may follow. If the last page holds exactly
                    // the page size, the next load returns nothing and clears the cursor.
                    val hasMore = snap.size() == PIZARRA_PAGE_SIZE.toInt()
                    val lastDoc = snap.documents.lastOrNull()
                    _dashboardState.update {
                        // The same staleness check as the student branch: only the course and user
                        // that started this load may receive its page.
                        if (it.uid != current.uid || it.pizarraCurso != curso) return@update it
                        it.copy(
                            isLoadingPizarra = false,
                            publicacionesPizarra = if (loadMore) {
                                it.publicacionesPizarra + snap.toCursoMessages(curso)
                            } else {
                                snap.toCursoMessages(curso)
                            },
                            hasMoreMessages = hasMore,
                            pizarraCursor = if (hasMore) lastDoc?.data else null,
                            muroDraft = "",
                            muroPendingAction = null,
                            muroEditingMessageId = null,
                            muroOpeningAttachment = false,
                            muroErrorMessage = null
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _dashboardState.update {
                    if (it.uid != current.uid || it.pizarraCurso != curso) return@update it
                    // A failed load-more keeps the messages already shown. A failed first load
                    // clears the board and its scheduled messages.
                    if (loadMore) {
                        it.copy(isLoadingPizarra = false, pizarraLoadMoreError = "No pudimos cargar más mensajes.")
                    } else {
                        it.copy(
                            isLoadingPizarra = false,
                            pizarraError = "No pudimos cargar la pizarra del curso.",
                            pizarraEmpty = false,
                            publicacionesPizarra = emptyList(),
                            mensajesProgramados = emptyList(),
                            errorProgramados = false
                        )
                    }
                }
            }
        }
    }

    private fun cargarProgramados(curso: CursoDestinoOption) {
        val ownerUid = _dashboardState.value.uid
        programadosJob?.cancel()
        programadosJob = viewModelScope.launch {
            try {
                val snapshot = FirebaseFirestore.getInstance()
                    .collection("cursoMensajesProgramados")
                    .whereEqualTo("profesorOwnerUid", ownerUid)
                    .whereEqualTo("pizarraId", curso.pizarraId)
                    .get()
                    .await()
                // The owner uid is captured before the query, and the result is applied only if
                // that user and course are still current.
                if (!cargarProgramadosVigente(ownerUid, curso, _dashboardState.value)) return@launch
                _dashboardState.update { it.copy(
                    mensajesProgramados = snapshot.toProgramadosMuro(curso),
                    errorProgramados = false
                ) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!cargarProgramadosVigente(ownerUid, curso, _dashboardState.value)) return@launch
                _dashboardState.update { it.copy(errorProgramados = true) }
            }
        }
    }

    /**
     * A pending programados result is still wanted only while the same user has the same course
     * open.
     */
    private fun cargarProgramadosVigente(
        ownerUid: String?,
        curso: CursoDestinoOption,
        state: XqDashboardState
    ): Boolean = state.uid == ownerUid && state.pizarraCurso == curso

    fun gestionarProgramado(id: String, accion: String, publicarEnMillis: Long? = null) {
        val current = _dashboardState.value
        // programadoEnProceso acts as a lock: only one scheduled-message action runs at a time,
        // and it is cleared on both success and failure.
        if (!current.isLoggedIn || current.isAlumnoReadOnly || current.programadoEnProceso != null) return
        if (
            accion == "reprogramar" &&
            !fechaProgramadaValida(publicarEnMillis)
        ) {
            setFeedback("La fecha de publicación programada debe ser futura.", true)
            return
        }
        _dashboardState.update {
            it.copy(programadoEnProceso = id)
        }
        viewModelScope.launch {
            try {
                val data = mutableMapOf<String, Any>("id" to id, "accion" to accion)
                // This relies on fechaProgramadaValida having accepted publicarEnMillis above. A
                // null here would throw, and the catch below reports it as an error.
                if (accion == "reprogramar") data["publicarEn"] = publicarEnMillis!!
                FirebaseFunctions.getInstance()
                    .getHttpsCallable("gestionarMensajeProgramado")
                    .withTimeout(PIZARRA_CALLABLE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .callAwait(data)
                // A rescheduled message stays in the list unchanged. Any other action removes it
                // by id.
                _dashboardState.update { state ->
                    val mensajes = if (accion == "reprogramar") state.mensajesProgramados
                    else state.mensajesProgramados.filterNot { it.id == id }
                    state.copy(
                        programadoEnProceso = null,
                        mensajesProgramados = mensajes,
                        errorProgramados = false
                    )
                }
                setFeedback(if (accion == "reprogramar") "Mensaje reprogramado." else "Mensaje programado eliminado.", false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _dashboardState.update { it.copy(
                    programadoEnProceso = null,
                    errorProgramados = true
                ) }
                setFeedback(
                    errorMensajeMuro(error) ?: "No pudimos actualizar el mensaje programado.",
                    true
                )
            }
        }
    }

    internal fun parseRecursosPizarra(
        result: Map<*, *>?
    ): Pair<List<DocumentoAsignaturaRecord>, List<TrabajoPracticoRecord>> {
        // Documents without an id are dropped. Sorting by the ISO text gives newest first when all
        // values share one format. A missing createdAt becomes "" and sorts last.
        val documentos = (result?.get("documentos") as? List<*> ?: emptyList<Any?>())
            .mapNotNull { raw ->
                val map = raw as? Map<*, *> ?: return@mapNotNull null
                DocumentoAsignaturaRecord(
                    id = map["id"] as? String ?: return@mapNotNull null,
                    ownerUid = map["ownerUid"] as? String ?: "",
                    docenteNombre = map["docenteNombre"] as? String ?: "Docente",
                    institucion = map["institucion"] as? String ?: "",
                    turno = map["turno"] as? String ?: "",
                    division = map["division"] as? String ?: "",
                    asignatura = map["asignatura"] as? String ?: "",
                    cursoKey = map["cursoKey"] as? String ?: "",
                    titulo = map["titulo"] as? String ?: "",
                    fileName = map["fileName"] as? String ?: "",
                    contentType = map["contentType"] as? String ?: "",
                    sizeBytes = (map["sizeBytes"] as? Number)?.toLong() ?: 0L,
                    storagePath = map["storagePath"] as? String ?: "",
                    downloadUrl = map["downloadUrl"] as? String ?: "",
                    createdAtIso = map["createdAt"] as? String ?: "",
                    usableInApp = true
                )
            }
            .sortedByDescending { it.createdAtIso }
        // Practical works need both an id and a parsable vencimiento, or they are dropped. They
        // are ordered by due date, earliest first. A missing publicarEn becomes 0.
        val trabajosPracticos = (result?.get("trabajosPracticos") as? List<*> ?: emptyList<Any?>())
            .mapNotNull { raw ->
                val map = raw as? Map<*, *> ?: return@mapNotNull null
                TrabajoPracticoRecord(
                    id = map["id"] as? String ?: return@mapNotNull null,
                    ownerUid = map["ownerUid"] as? String ?: "",
                    docenteNombre = map["docenteNombre"] as? String ?: "Docente",
                    institucion = map["institucion"] as? String ?: "",
                    turno = map["turno"] as? String ?: "",
                    division = map["division"] as? String ?: "",
                    asignatura = map["asignatura"] as? String ?: "",
                    titulo = map["titulo"] as? String ?: "",
                    consigna = map["consigna"] as? String ?: "",
                    vencimientoMillis = parseIsoMillis(map["vencimiento"] as? String) ?: return@mapNotNull null,
                    usableInApp = true,
                    publicarEnMillis = parseIsoMillis(map["publicarEn"] as? String) ?: 0L,
                    archivoNombre = map["archivoNombre"] as? String,
                    archivoUrl = map["archivoUrl"] as? String,
                    archivoStoragePath = map["archivoStoragePath"] as? String,
                    createdAtIso = map["createdAt"] as? String ?: "",
                    entregaCerrada = map["entregaCerrada"] == true,
                    entregaConFotos = map["entregaConFotos"] == true
                )
            }
            .sortedBy { it.vencimientoMillis }
        return documentos to trabajosPracticos
    }

    fun refreshSubscribedTopics(context: Context) {
        val subscribedTopics = FcmCourseManager.getSubscribedTopics(context)
        _dashboardState.update { it.copy(subscribedCourseTopics = subscribedTopics) }
    }

    fun toggleCourseFcmSubscription(context: Context, curso: CursoDestinoOption, subscribe: Boolean) {
        viewModelScope.launch {
            FcmCourseManager.syncCourseTopic(
                context = context,
                cursoId = curso.destinoId,
                subscribe = subscribe
            )
            // Topics are re-read after the sync instead of assuming the toggle succeeded.
            _dashboardState.update {
                it.copy(subscribedCourseTopics = FcmCourseManager.getSubscribedTopics(context))
            }
            val etiqueta = etiquetaDeCurso(curso) ?: curso.displayName
            val mensaje = if (subscribe) {
                "Activaste notificaciones para $etiqueta."
            } else {
                "Desactivaste notificaciones para $etiqueta."
            }
            setFeedback(mensaje, false)
        }
    }
}
