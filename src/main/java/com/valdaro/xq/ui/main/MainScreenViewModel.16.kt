package com.valdaro.xq.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.fcm.FcmCourseManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(private val appContext: Context?) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())
    private var pizarraJob: Job? = null
    private var ownSubmissionsJob: Job? = null
    private var avisosAlumnoJob: Job? = null
    private var vinculosPlanillaJob: Job? = null

    fun cargarVinculosPlanilla(refrescarAlumnos: Boolean) {
        val state = _dashboardState.value
        val currentUser = getAuth()?.currentUser?.uid
        // If the signed-in uid differs from the uid in state, the state is stale (for example
        // after an account change), so nothing loads.
        if (currentUser != state.uid || state.isAlumnoReadOnly || state.isSigningOut) return
        if (state.activeSection != DashboardSection.ALUMNOS || state.vinculandoAlumno != null) return

        val curso = cursoDeLaPlanilla(state)
        // Only the latest load may finish; an older one would overwrite newer results.
        vinculosPlanillaJob?.cancel()
        _dashboardState.update { dashboard ->
            dashboard.copy(
                vinculosPlanilla = if (dashboard.vinculosPlanilla?.curso == curso) {
                    dashboard.vinculosPlanilla
                } else {
                    null
                },
                isCargandoVinculosPlanilla = true,
                errorVinculosPlanilla = null
            )
        }

        // The snapshot is the state read before the loading flags above were set.
        vinculosPlanillaJob = viewModelScope.launch {
            vincularPlanillaCurso(
                curso = curso,
                vincularAutomaticamente = refrescarAlumnos,
                self = this@MainScreenViewModel,
                stateSnapshot = state
            )
        }
    }

    fun vincularAlumnoPlanilla(fila: VinculoAlumnoPlanilla) {
        resolverCoincidencia(
            fila = fila,
            mensajeError = "No se pudo vincular la cuenta del alumno."
        ) { pizarraId ->
            vincularAlumnoPlanillaAccion(fila, pizarraId)
        }
    }

    fun desvincularAlumnoPlanilla(fila: VinculoAlumnoPlanilla) {
        resolverCoincidencia(
            fila = fila,
            mensajeError = "No se pudo desvincular la cuenta.",
            estado = "vinculado"
        ) { pizarraId ->
            desvincularAlumnoPlanillaAccion(fila, pizarraId)
        }
    }

    fun descartarCoincidenciaPlanilla(fila: VinculoAlumnoPlanilla) {
        resolverCoincidencia(
            fila = fila,
            mensajeError = "No se pudo guardar."
        ) { pizarraId ->
            descartarCoincidenciaPlanillaAccion(fila, pizarraId)
        }
    }

    /**
     * Acts only if the row is still in the loaded list, has the expected estado ("pendiente" by
     * default, "vinculado" for unlinking), and belongs to the current course. A stale or double
     * tap is ignored.
     */
    private fun resolverCoincidencia(
        fila: VinculoAlumnoPlanilla,
        mensajeError: String,
        estado: String = "pendiente",
        accion: suspend (pizarraId: String) -> String
    ) {
        val state = _dashboardState.value
        val vinculos = state.vinculosPlanilla ?: return
        val pizarraId = vinculos.pizarraId ?: return
        if (
            state.isAlumnoReadOnly ||
            state.isSigningOut ||
            state.vinculandoAlumno != null ||
            vinculos.curso != cursoDeLaPlanilla(state) ||
            fila.estado != estado ||
            !vinculos.filas.contains(fila)
        ) return

        // Cancelling the pending load keeps a late result from replacing the list while the action
        // runs. That is also why the loading flag is cleared here.
        vinculosPlanillaJob?.cancel()
        // vinculandoAlumno acts as a lock. While it is non-null, cargarVinculosPlanilla and
        // further resolve calls return early.
        _dashboardState.update {
            it.copy(
                isCargandoVinculosPlanilla = false,
                vinculandoAlumno = fila
            )
        }

        viewModelScope.launch {
            resolverCoincidenciaAccion(
                accion = accion,
                pizarraId = pizarraId,
                self = this@MainScreenViewModel,
                stateSnapshot = state,
                mensajeError = mensajeError
            )
        }
    }

    fun unirseAPizarra(codigo: String, onSuccess: () -> Unit) {
        val state = _dashboardState.value
        // actualizandoMembresia makes join and leave mutually exclusive until the current request
        // ends.
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.actualizandoMembresia) return
        if (!state.datosPerfil.dniAlumnoRegistrado) {
            setFeedback("Cargá tu DNI en Mi cuenta para unirte a la pizarra.", isError = true)
            return
        }

        _dashboardState.update {
            it.copy(
                actualizandoMembresia = true
            )
        }

        viewModelScope.launch {
            unirseAPizarraAccion(codigo, this@MainScreenViewModel, state, onSuccess)
        }
    }

    fun salirDePizarra(pizarra: PizarraAlumno) {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || state.isSigningOut || state.actualizandoMembresia) return

        _dashboardState.update {
            it.copy(
                actualizandoMembresia = true
            )
        }

        viewModelScope.launch {
            salirDePizarraAccion(pizarra, this@MainScreenViewModel, state)
        }
    }

    fun abrirPizarraAlumno(pizarra: PizarraAlumno, tab: Int = 0) {
        _dashboardState.update {
            it.copy(
                pizarraSubTab = tab
            )
        }
        loadPizarra(pizarra.curso)
    }

    fun refrescarPizarraAlumno() {
        val state = _dashboardState.value
        // A refresh during a load is dropped rather than restarting it.
        if (!state.isAlumnoReadOnly || state.isLoadingPizarra) return
        state.pizarraCurso?.let { loadPizarra(it) }
    }

    fun volverAMisPizarras() {
        // Cancelling first stops an in-flight load from repopulating the fields cleared below.
        pizarraJob?.cancel()
        ownSubmissionsJob?.cancel()
        _dashboardState.update {
            it.copy(
                pizarraCurso = null,
                pizarraAvisos = emptyList(),
                isLoadingPizarra = false,
                pizarraError = null,
                comunicacionesSyncError = null,
                archivosEntregables = emptyList(),
                comunicaciones = emptyList(),
                comunicacionesPorAviso = emptyMap(),
                cargandoComunicacionesIds = emptySet()
            )
        }
    }

    fun toggleAvisosAlumno(activos: Boolean) {
        val state = _dashboardState.value
        // Without a context the toggle does nothing, not even a state update.
        val context = appContext ?: return
        if (!state.isAlumnoReadOnly || state.isSigningOut) return
        // The flag and the saved choice are both written before syncing. Unlike the periodic
        // refresh, the sync reports errors.
        FcmCourseManager.setStudentNotificationsEnabled(context, state.uid, activos)
        FcmCourseManager.saveStudentNotificationsChoice(context, state.uid, activos)
        _dashboardState.update {
            it.copy(
                avisosAlumnoActivos = activos,
                mostrarPromptAvisos = false
            )
        }
        syncAvisosAlumno(
            uid = state.uid,
            ids = state.pizarrasAlumno.map { it.id },
            subscribe = activos,
            reportError = true
        )
    }

    fun rechazarAvisosAlumno() {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly) return
        // Declining saves a false choice but does not touch subscriptions. The prompt is hidden
        // even when appContext is null.
        appContext?.let { FcmCourseManager.saveStudentNotificationsChoice(it, state.uid, false) }
        _dashboardState.update {
            it.copy(
                mostrarPromptAvisos = false
            )
        }
    }

    fun refrescarAvisosAlumno() {
        val state = _dashboardState.value
        if (!state.isAlumnoReadOnly || !state.pizarrasAlumnoCargadas || !state.avisosAlumnoActivos) return
        if (state.isSigningOut) return
        // Skips while an earlier sync job is still active, so refreshes do not pile up.
        if (avisosAlumnoJob?.isActive == true) return
        syncAvisosAlumno(
            uid = state.uid,
            ids = state.pizarrasAlumno.map { it.id },
            subscribe = true,
            reportError = false
        )
    }
}
