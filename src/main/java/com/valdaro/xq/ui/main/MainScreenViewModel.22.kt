package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AcceptOutcome
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DivisionRecord
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.data.ShareBundle
import com.valdaro.xq.data.SharingRepository
import com.valdaro.xq.data.TurnoRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val sharingRepository: SharingRepository,
) : ViewModel() {

    val _dashboardState = MutableStateFlow(XqDashboardState())

    /**
     * These must be assigned before acceptInvitation or mergePersonalBundle run; reading an
     * unassigned lateinit property throws.
     */
    private lateinit var allTurnos: MutableList<TurnoRecord>
    private lateinit var allDivisiones: MutableList<DivisionRecord>
    private lateinit var allAsignaturas: MutableList<AsignaturaRecord>
    lateinit var allAlumnos: List<AlumnoRecord>
    private lateinit var allInstituciones: List<InstitucionRecord>

    fun acceptInvitation(notif: NotificacionRecord) {
        // Only one invitation is processed at a time. Further calls are ignored until the finally
        // block clears the id.
        if (_dashboardState.value.processingNotificationId != null) return
        _dashboardState.update { it.copy(processingNotificationId = notif.id) }
        viewModelScope.launch {
            try {
                // Etiquetas de las instituciones personales que ya existen
                val existing = allInstituciones
                    .filter { it.espacioId == null }
                    .map { instLabelOf(it) }
                    .toSet()
                when (val outcome =
                    sharingRepository.aceptarInvitacion(currentShareUser(), notif, existing)) {
                    is AcceptOutcome.Copied -> {
                        mergePersonalBundle(outcome.bundle)
                        refreshAfterSharedChange(outcome.institucion)
                        setFeedback(
                            "Se copiaron a tu cuenta los recursos de ${outcome.institucion}.",
                            isError = false,
                        )
                    }
                    is AcceptOutcome.Joined -> {
                        subscribeEspacio(outcome.espacioId)
                        refreshAfterSharedChange(outcome.institucion)
                        setFeedback(
                            "Ahora colaboras con ${outcome.fromNombre} en ${outcome.institucion}.",
                            isError = false,
                        )
                    }
                    is AcceptOutcome.NotAvailable -> {
                        setFeedback(notAvailableMessage(outcome.estado), isError = true)
                    }
                }
            } catch (e: Exception) {
                setFeedback("No se pudo aceptar la invitación. Intenta nuevamente.", isError = true)
            } finally {
                // This runs after Copied, Joined, NotAvailable or an exception, so the pending id
                // never stays set.
                _dashboardState.update { it.copy(processingNotificationId = null) }
            }
        }
    }

    /** Integra el snapshot compartido en los recursos personales (dedup por id). */
    private fun mergePersonalBundle(bundle: ShareBundle) {
        fun isPersonal(espacioId: String?) = espacioId == null
        // espacioId is cleared so every merged record counts as personal.
        val inst = bundle.instituciones.map { it.copy(espacioId = null) }
        val turnos = bundle.turnos.map { it.copy(espacioId = null) }
        val divisiones = bundle.divisiones.map { it.copy(espacioId = null) }
        val asignaturas = bundle.asignaturas.map { it.copy(espacioId = null) }
        val alumnos = bundle.alumnos.map { it.copy(espacioId = null) }

        // Incoming records replace personal records with the same id. Shared records (non-null
        // espacioId) with that id are kept alongside. Example: personal id 7 plus incoming id 7
        // gives one personal entry, the incoming one.
        allInstituciones = allInstituciones.filterNot {
            isPersonal(it.espacioId) && inst.any { n -> n.id == it.id }
        } + inst
        // Converted back because these fields are typed MutableList.
        allTurnos = (allTurnos.filterNot {
            isPersonal(it.espacioId) && turnos.any { n -> n.id == it.id }
        } + turnos).toMutableList()
        allDivisiones = (allDivisiones.filterNot {
            isPersonal(it.espacioId) && divisiones.any { n -> n.id == it.id }
        } + divisiones).toMutableList()
        allAsignaturas = (allAsignaturas.filterNot {
            isPersonal(it.espacioId) && asignaturas.any { n -> n.id == it.id }
        } + asignaturas).toMutableList()

        // Only alumnos are re-sorted by apellido; the other lists append incoming records at the
        // end.
        allAlumnos = sortAlumnosByApellido(
            allAlumnos.filterNot {
                isPersonal(it.espacioId) && alumnos.any { n -> n.id == it.id }
            } + alumnos
        )
    }

    // --- Dejar de compartir ---

    fun requestStopSharing(espacioId: String) {
        // An unknown espacioId is ignored and no stop-sharing prompt is set.
        val espacio = _dashboardState.value.espacios.firstOrNull { it.id == espacioId } ?: return
        _dashboardState.update { it.copy(stopSharingEspacio = espacio) }
    }

    fun dismissStopSharing() {
        // The prompt cannot be dismissed while a stop is in progress.
        if (_dashboardState.value.isStoppingShare) return
        _dashboardState.update { it.copy(stopSharingEspacio = null) }
    }

}
