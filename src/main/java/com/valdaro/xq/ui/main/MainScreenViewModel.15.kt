package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.data.ShareUser
import com.valdaro.xq.data.SharingRepository
import com.valdaro.xq.fcm.FcmCourseManager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {

    private val sharingRepository = SharingRepository()
    /** Contexto de aplicación usado para las preferencias de notificaciones del alumno. */
    private val appContext: Context? = null

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private var espaciosJob: Job? = null
    private var notificacionesJob: Job? = null

    private var pizarrasAlumnoListener: ListenerRegistration? = null

    /**
     * Arma la asignatura recuperada del curso activo; el espacio es el del
     * primer alumno que tenga uno.
     */
    private fun asignaturaRecuperada(
        state: XqDashboardState,
        materia: String,
        alumnos: List<AlumnoRecord>
    ): AsignaturaRecord {
        val idPizarra = idAsignaturaRecuperada(
            institucion = state.activeInstitucion,
            turno = state.activeTurno,
            division = state.activeDivision,
            materia = materia
        )
        return AsignaturaRecord(
            id = idPizarra,
            materia = materia,
            institucion = state.activeInstitucion,
            turno = state.activeTurno,
            division = state.activeDivision,
            espacioId = alumnos.firstOrNull { it.espacioId != null }?.espacioId
        )
    }

    /**
     * Built from the current state value each time it is called, so it reflects the latest uid,
     * name and email.
     */
    private fun currentShareUser(): ShareUser = _dashboardState.value.let {
        ShareUser(it.uid, it.docenteNombre, it.docenteEmail)
    }

    /**
     * Escucha los avisos del usuario en tiempo real, reemplazando la
     * escucha anterior.
     */
    private fun startNotificaciones(uid: String, onChange: (List<NotificacionRecord>) -> Unit = {}) {
        // The previous collector is cancelled first so that only one flow writes notificaciones
        // into the state.
        notificacionesJob?.cancel()
        notificacionesJob = viewModelScope.launch {
            sharingRepository.observeNotificaciones(uid)
                .catch { /* los errores del flujo se ignoran */ }
                .collect { notificaciones ->
                    onChange(notificaciones)
                    _dashboardState.update {
                        it.copy(
                            notificaciones = notificaciones,
                            // Permiso de escritura según el último resumen de
                            // permisos del docente dueño de la pizarra.
                            docenteSeleccionadoPuedeEscribir = it.pizarraCompartida?.ownerUid
                                ?.let { owner ->
                                    notificaciones.lastOrNull {
                                        // The last matching summary in list order wins. If there
                                        // is no summary the value is true, and if no board is
                                        // shared the previous value is kept.
                                        it.esResumenPermisosEspacioDoc &&
                                                it.ownerUid == owner &&
                                                it.docenteUid == uid
                                    }?.puedeEscribir ?: true
                                } ?: it.docenteSeleccionadoPuedeEscribir
                        )
                    }
                }
        }
    }

    private fun startSharedSync(uid: String) {
        // Earlier listeners and jobs are stopped first so that a second call does not register
        // duplicates.
        stopSharedSync()
        // Stays null until the first snapshot arrives, so the first list of notices only sets the
        // baseline. Only ids missing from the previous snapshot count as new, which keeps existing
        // notices from causing a reload on startup.
        var avisosConocidos: Set<String>? = null
        startNotificaciones(uid) { notificaciones ->
            val anteriores = avisosConocidos
            // The baseline is updated before the early return below, so notices that arrive while
            // no sheet is linked are not treated as new later.
            avisosConocidos = notificaciones.map { it.id }.toSet()
            val currentState = _dashboardState.value
            val pizarraPlanillaId =
                currentState.vinculosPlanilla?.pizarraId ?: return@startNotificaciones
            if (anteriores != null &&
                currentState.activeSection == DashboardSection.ALUMNOS &&
                    notificaciones.any {
                    it.id !in anteriores &&
                        it.esAltaAlumnoPizarra &&
                        it.pizarraId == pizarraPlanillaId
                }
            ) {
                // Recarga los vínculos ante un alta nueva en esta pizarra.
                cargarVinculosPlanilla(refrescarAlumnos = true)
            }
        }
        espaciosJob = viewModelScope.launch {
            sharingRepository.observeEspacios(uid)
                .catch { /* los errores del flujo se ignoran */ }
                .collect { espacios ->
                    _dashboardState.update { state ->
                        when {
                            // Un snapshot idéntico al ya leído no se vuelve a parsear.
                            state.spaceRoster.raw.source == espacios &&
                                state.spaceRoster.raw.error == null -> {
                                // An equal list that is a different instance leaves the state
                                // untouched, so the stored source keeps the earlier instance.
                                if (state.spaceRoster.raw.source !== espacios) state
                                else state.copy(
                                    spaceRoster = state.spaceRoster.copy(
                                        raw = state.spaceRoster.raw.copy(error = null)
                                    )
                                )
                            }
                            else -> {
                                val expectedSource = espacios
                                espacios.parsearSespacios(uid).fold(
                                    onSuccess = { roster ->
                                        if (state.spaceRoster.raw.source !== expectedSource) {
                                            state
                                        } else {
                                            state.copy(
                                                spaceRoster = state.spaceRoster.copy(
                                                    raw = state.spaceRoster.raw.copy(
                                                        source = expectedSource,
                                                        error = null
                                                    ),
                                                    roster = roster
                                                )
                                            )
                                        }
                                    },
                                    onFailure = {
                                        if (state.spaceRoster.raw.source !== expectedSource) {
                                            state
                                        } else {
                                            state.copy(
                                                spaceRoster = state.spaceRoster.copy(
                                                    raw = state.spaceRoster.raw.copy(
                                                        error = "No se pudieron leer las pizarras compartidas."
                                                    )
                                                )
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    }
                    espacios.forEach { espacio ->
                        val refresh = espacio.alumnoIdsParaVista() < 0
                        val directLabel = "Historial directo ${espacio.docenteNombre}"
                        syncEspacio(
                            espacios,
                            espacio,
                            uid,
                            showSystemNotifications = true,
                            initializeNotifications = refresh,
                            initializeOnly = false
                        )
                        syncAvisosAlumno(
                            uid = uid,
                            pizarraIds = espacios.federacionEspacioPizarraIds(espacio.espacioId),
                            avisosActivos = true,
                            notifyUpdates = true
                        )

                        // Canal de mensajes directos con el docente del espacio.
                        syncEspacio(
                            idAsignaturaMensajesDirectos(uid, espacio.docenteUid),
                            directLabel,
                            uid,
                            showSystemNotifications = true,
                            initializeNotifications = refresh,
                            initializeOnly = false
                        )
                    }
                }
        }
        startDirectMessagesListener(uid)
        startDocumentosListener()
    }

    private fun startAlumnoSync(uid: String) {
        // Stops any shared sync before starting the student one, so the two never run together.
        stopSharedSync()
        // Una elección guardada de activar vuelve a aplicarse; sin elección
        // guardada, se guarda la activación vigente.
        val savedChoice = appContext?.let {
            FcmCourseManager.studentNotificationsChoice(it, uid)
        }
        appContext?.let {
            when {
                savedChoice == true ->
                    FcmCourseManager.setStudentNotificationsEnabled(it, uid, true)
                savedChoice == null &&
                        FcmCourseManager.studentNotificationsEnabled(it, uid) ->
                    FcmCourseManager.saveStudentNotificationsChoice(it, uid, true)
            }
        }
        // This is read after the choice may have been re-applied above, so it reflects that write.
        // Without a context it is false.
        val savedNotificationChoice = appContext
            ?.let { FcmCourseManager.studentNotificationsEnabled(it, uid) }
            ?: false
        _dashboardState.update {
            it.copy(
                studentNotificationsEnabled = savedNotificationChoice,
                // Sin elección guardada ni notificaciones activas, se pregunta al alumno.
                showStudentNotificationsPrompt = appContext != null && savedChoice == null &&
                        !savedNotificationChoice
            )
        }
        // Tarea en segundo plano con el contexto de la aplicación.
        appContext?.let { applicationContext ->
            viewModelScope.launch {
                PreferencesSnapshotSync.alumnoSyncWork(applicationContext)
            }
        }
        var avisosConocidos: Set<String>? = null
        startNotificaciones(uid) { notificaciones ->
            val anteriores = avisosConocidos
            avisosConocidos = notificaciones.map { it.id }.toSet()
            val currentState = _dashboardState.value
            val pizarraCurso =
                currentState.pizarraCurso ?: return@startNotificaciones
            // As with shared sync, the first snapshot only sets the baseline. Only a new notice
            // for the open board reloads it.
            if (anteriores != null &&
                    notificaciones.any {
                        it.pizarraId == pizarraCurso.pizarraId && it.id !in anteriores
                    }
            ) {
                // Recarga la pizarra abierta ante un aviso nuevo de ella.
                loadPizarra(pizarraCurso)
            }
        }
        observePizarrasAlumno(uid)
        startDirectMessagesListener(uid)
    }

    private fun observePizarrasAlumno(uid: String) {
        // The previous listener is removed first so that retries do not stack listeners on the
        // same collection.
        pizarrasAlumnoListener?.remove()
        // Resets the loading flags so the list shows as loading until the first snapshot or error
        // arrives.
        _dashboardState.update {
            it.copy(
                pizarrasAlumnoCargadas = false,
                pizarrasAlumnoError = null
            )
        }
        pizarrasAlumnoListener = FirebaseFirestore.getInstance("default")
            .collection("usuarios").document(uid)
            .collection("pizarras")
            .addSnapshotListener { snapshot, error ->
                val stateBeforeUpdate = _dashboardState.value
                // Snapshots are dropped if the account changed or a sign-out is in progress,
                // because the listener captured this uid.
                if (stateBeforeUpdate.uid != uid || stateBeforeUpdate.isSigningOut) return@addSnapshotListener
                // An error or a missing snapshot still marks loading as finished, so the screen
                // can show the message instead of waiting forever.
                if (error != null || snapshot == null) {
                    _dashboardState.update {
                        // Se marca la carga como terminada con un mensaje de error.
                        it.copy(
                            pizarrasAlumnoCargadas = true,
                            pizarrasAlumnoError = "No se pudieron cargar tus pizarras."
                        )
                    }
                    return@addSnapshotListener
                }
                // Missing fields fall back to "Docente" or an empty string. puedeEscribir is true
                // only when the field is explicitly true. Sorting by teacher name and then course
                // label makes the list comparison below independent of snapshot order.
                val pizarras = snapshot.documents.map { doc ->
                    PizarraAlumno(
                        id = doc.id,
                        docenteNombre = doc.getString("docenteNombre") ?: "Docente",
                        curso = CursoDestinoOption(
                            institucion = doc.getString("institucion") ?: "",
                            turno = doc.getString("turno") ?: "",
                            division = doc.getString("division") ?: "",
                            pizarraId = doc.id
                        ),
                        docenteUid = doc.getString("docenteUid").orEmpty(),
                        puedeEscribir = doc.getBoolean("puedeEscribir") == true
                    )
                }.sortedWith(compareBy({ it.docenteNombre }, { it.curso.label }))
                _dashboardState.update {
                    it.copy(
                        pizarrasAlumno = pizarras,
                        pizarrasAlumnoCargadas = true,
                        pizarrasAlumnoError = null
                    )
                }

                // Si la pizarra abierta ya no está entre las del alumno,
                // vuelve al listado.
                val abierta = stateBeforeUpdate.pizarraCurso?.pizarraId
                if (abierta != null && pizarras.none { it.id == abierta }) {
                    volverAMisPizarras()
                }

                // Notices are resynced only on the first successful load or when the sorted list
                // differs from the previous one. An identical snapshot does not resync.
                if (stateBeforeUpdate.avisosAlumnoActivos &&
                    (
                        !stateBeforeUpdate.pizarrasAlumnoCargadas ||
                            stateBeforeUpdate.pizarrasAlumno != pizarras
                        )
                ) {
                    syncAvisosAlumno(uid, pizarras.map { it.id }, avisosActivos = true)
                }
            }
    }

    /** Reintento explícito sin volver a cerrar/abrir cuenta ni recargar la app. */
    fun reintentarPizarrasAlumno() {
        val state = _dashboardState.value
        // The retry only applies to read-only student accounts. For any other account it does
        // nothing.
        if (state.isAlumnoReadOnly) {
            observePizarrasAlumno(state.uid)
        }
    }

    /** Curso de la planilla activa, sin pizarra asociada. */
    internal fun cursoDeLaPlanilla(state: XqDashboardState): CursoDestinoOption {
        // pizarraId is not passed, so the result carries only institution, shift and division.
        return CursoDestinoOption(
            institucion = state.activeInstitucion,
            turno = state.activeTurno,
            division = state.activeDivision
        )
    }
}
