package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.LimiteSesionesException
import com.valdaro.xq.data.SesionesAbiertas
import com.valdaro.xq.data.SessionRepository
import com.valdaro.xq.data.TurnoRecord
import com.valdaro.xq.fcm.FcmCourseManager
import com.valdaro.xq.seguridad.ControlBloqueo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainScreenViewModel(
    context: Context?,
    controlBloqueo: ControlBloqueo?
) : ViewModel() {

    private val sessionRepository = SessionRepository()

    // Contexto usado para gestionar las notificaciones del alumno; puede ser null.
    private val appContext: Context? = context

    // Bloqueo por inactividad. Si llega null se tolera.
    private val bloqueo: ControlBloqueo? = controlBloqueo

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    private val _misPagos = MutableStateFlow(MisPagosEstado())

    private var avisosAlumnoJob: Job? = null
    private var capturaSugerenciaJob: Job? = null
    private var deviceWaitJob: Job? = null
    private var directMessageJob: Job? = null
    private var mobileSessionJob: Job? = null
    private var ownSubmissionsJob: Job? = null
    private var pizarraJob: Job? = null
    private var profileJob: Job? = null
    private var programadosJob: Job? = null

    private var directMessageDraft: List<String>? = null
    private var directMessageRequestId: String? = null
    private var revisionBorradorSugerencia = 0

    private var profilePhotoJob: Job? = null

    // Job del listener de vínculos pendientes (planillas).
    private var vinculosPlanillaJob: Job? = null

    // ── Historial de secciones y navegación entre materias ─────
    private lateinit var calendario: ControlCalendario
    private lateinit var informacion: ControlInformacion
    private val historialSecciones = ArrayDeque<DashboardSection>()
    /** Turnos guardados por el profesor (cache para navegación entre materias). */
    private var allTurnos: List<TurnoRecord> = emptyList()

    /** Cache de divisiones. */
    private var allDivisiones: List<DivisionRecord> = emptyList()

    /** Cache de asignaturas. */
    private var allAsignaturas: List<AsignaturaRecord> = emptyList()

    /** Cache de alumnos. */
    private var allAlumnos: List<AlumnoRecord> = emptyList()

    /** Cache de instituciones. */
    private var allInstituciones: List<InstitucionRecord> = emptyList()

    private fun closeSession(feedback: String? = null) {
        // This snapshot is taken before the update, so the uid and flags used below are the values
        // from before sign-out began.
        val state = _dashboardState.value
        if (state.isSigningOut) return

        val context = appContext

        // Un alumno con avisos activos los desactiva antes de cerrar sesión,
        // con un tope de 3 s.
        if (state.isAlumnoReadOnly && state.avisosAlumnoActivos && context != null) {
            // The flag is set before the coroutine starts, so another closeSession call during the
            // wait stops at the isSigningOut check instead of running endSession twice.
            _dashboardState.update {
                it.copy(
                    isSigningOut = true
                )
            }
            // Dejar de escuchar avisos y apagar las notificaciones del alumno.
            avisosAlumnoJob?.cancel()
            FcmCourseManager.setStudentNotificationsEnabled(context, state.uid, false)

            viewModelScope.launch {
                try {
                    // A timeout returns null instead of throwing, so sign-out continues after 3 s
                    // even if disabling the alerts never finishes. The finally block makes
                    // endSession run on failure or cancellation as well.
                    withTimeoutOrNull(3000) { cerrarAvisosAlumnoEnCurso(context, state) }
                } finally {
                    endSession(feedback)
                }
            }
            // This return keeps the synchronous endSession from also running while the coroutine
            // is still pending.
            return
        }

        endSession(feedback)
    }

    /**
     * Termina la sesión propiamente dicha: limpia el estado local y cierra la
     * sesión en Firebase Auth.
     */
    private fun endSession(feedback: String?) {
        // Limpiar historial de navegación y datos de materias
        historialSecciones.clear()
        calendario.reiniciar()
        informacion.reiniciar()
        revisionBorradorSugerencia++
        capturaSugerenciaJob?.cancel()
        _misPagos.value = MisPagosEstado()

        // Cerrar sesión en Firebase Auth.
        try {
            auth?.signOut()
        } catch (_: Throwable) {
            // La sesión se cierra igual.
        }

        // Cancelar el escuchador del celular activo y resetear el flag de sesión
        // para la próxima autenticación.
        mobileSessionJob?.cancel()
        mobileSessionJob = null
        deviceWaitJob?.cancel()
        deviceWaitJob = null
        // The flag is cleared so the next sign-in loads its data again.
        sessionDataLoaded = false

        profileJob?.cancel()
        profilePhotoJob?.cancel()
        profilePhotoJob = null
        vinculosPlanillaJob?.cancel()
        vinculosPlanillaJob = null
        // Apagar la sincronización compartida.
        stopSharedSync()

        // Cancelar y limpiar los jobs del dominio Pizarra.
        pizarraJob?.cancel()
        programadosJob?.cancel()
        ownSubmissionsJob?.cancel()
        directMessageJob?.cancel()
        // The draft and its request id are cleared together so a later session does not reuse
        // either one.
        directMessageDraft = null
        directMessageRequestId = null

        // Limpiar caches
        allTurnos = mutableListOf()
        allDivisiones = mutableListOf()
        allAsignaturas = mutableListOf()
        allAlumnos = emptyList()
        allInstituciones = emptyList()

        // Avisar al bloqueo por inactividad que la sesión se cerró.
        bloqueo?.sesionCerrada()

        // Resetear estado
        _dashboardState.value = XqDashboardState(
            columnConfig = _dashboardState.value.columnConfig,
            feedbackMessage = feedback,
            showFeedback = feedback != null
        )
    }

    /**
     * startMobileSession and endSession both reset this flag to false.
     */
    private var sessionDataLoaded = false

    /**
     * Vincula este celular con la sesión móvil del usuario.
     *
     * Si no es un inicio de sesión nuevo ([freshLogin] = false) y el token ya
     * apunta a este dispositivo, no se vuelve a activar. Si se alcanzó el tope de
     * sesiones, se muestra la ventana de límite; ante cualquier otro error se
     * cierra la sesión.
     */
    private fun startMobileSession(uid: String, freshLogin: Boolean) {
        // Reiniciar el flag: un inicio de sesión nuevo debe cargar los datos.
        sessionDataLoaded = false

        viewModelScope.launch {
            val activated = try {
                val tokenDevice = sessionRepository.tokenDeviceId()
                // Activation runs on a fresh login, when the token has no device, or when the
                // token points to another device.
                val needsProfound = freshLogin ||
                    tokenDevice == null ||
                    tokenDevice != sessionRepository.deviceId
                if (needsProfound) {
                    val result = sessionRepository.activateThisDevice()
                    applyActivation(uid, result)
                }
                // Activation counts as done only when activateThisDevice actually ran in this
                // pass.
                needsProfound
            } catch (e: LimiteSesionesException) {
                // Tope lleno: mostrar la ventana de límite.
                mostrarLimiteSesiones(e)
                // Returning here skips continuarSesionMovil, so there is no device watcher and no
                // data load while the limit window is shown.
                return@launch
            } catch (e: Exception) {
                forceSignOut("No se pudo vincular este celular con tu cuenta. Revisa tu conexión e intenta nuevamente.")
                return@launch
            }
            // This runs only when the try block completed without an exception.
            continuarSesionMovil(uid, activated)
        }
    }

    private fun continuarSesionMovil(uid: String, activated: Boolean) {
        // The active device is watched even when this device was not activated again.
        watchActiveDevice(uid)
        // Los datos se cargan solo si se activó este celular y no hay espera pendiente.
        if (activated && _dashboardState.value.deviceWaitUntilMillis == null) {
            // The data load is skipped while deviceWaitUntilMillis is set.
            loadSessionData(uid)
        }
    }

    /**
     * This path is reached only from startMobileSession, so esCelularNuevo is always true here.
     * isLoading is cleared so the limit window can replace the loading state.
     */
    private fun mostrarLimiteSesiones(e: LimiteSesionesException) {
        _dashboardState.update {
            it.copy(
                isLoading = false,
                sesionesAbiertas = SesionesAbiertas(
                    abiertas = e.sesiones,
                    maximo = e.maximo,
                    esCelularNuevo = true
                )
            )
        }
    }

}
