package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.ShareBundle
import com.valdaro.xq.data.SharingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val sharingRepository: SharingRepository
) : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    /** Jobs activos de escucha por espacio. id → Job */
    private val espacioJobs = mutableMapOf<String, Job>()

    /** Todas las instituciones cargadas. */
    private var allInstituciones: List<InstitucionRecord> = emptyList()

    /** Espacios con una operación de cierre en curso. */
    private val closingEspacioIds = mutableSetOf<String>()

    // ========================================
    // Espacios
    // ========================================

    fun confirmStopSharing(withCopy: Boolean) {
        val espacio = _dashboardState.value.stopShareTarget ?: return
        // Anti doble-toque: descartar si ya hay una operación de cierre en curso.
        if (_dashboardState.value.isStoppingShare) return
        // The flag is set before launching, so a second tap that arrives while the coroutine is
        // still pending is rejected by the check above.
        _dashboardState.update { it.copy(isStoppingShare = true) }
        // Marca el espacio como en proceso de cierre.
        closingEspacioIds.add(espacio.id)
        viewModelScope.launch {
            try {
                val user = currentShareUser()
                val esDueno = espacio.ownerUid == user.uid
                // El dueño solo envía copia si puede compartir recursos.
                val conCopia = withCopy && (!esDueno || _dashboardState.value.puedeCompartirRecursos)
                val bundle = if (esDueno) {
                    sharingRepository.dejarDeCompartir(user, espacio, conCopia)
                } else {
                    // Etiquetas de las instituciones sin espacio asignado.
                    val copiables = allInstituciones
                        .filter { it.espacioId == null }
                        .map { instLabelOf(it) }
                        .toSet()
                    // A non-owner passes the raw withCopy value, not conCopia, along with the
                    // labels of institutions that have no espacioId.
                    sharingRepository.dejarDeColaborar(user, espacio, withCopy, copiables)
                }
                // Libera el listener y los datos derivados del espacio.
                espacioJobs.remove(espacio.id)?.cancel()
                applyEspacioData(espacio.id, ShareBundle())
                mergePersonalBundle(bundle)
                refreshAfterSharedChange()
                // Mensaje informativo.
                val ajenos = espacio.miembros.any { it != user.uid }
                val aviso = when {
                    esDueno && ajenos ->
                        "Dejaste de compartir los recursos de ${espacio.institucion}. " +
                            "Los datos volvieron a tu espacio personal" +
                            if (conCopia) " y se envió una copia a quienes colaboraban." else "."
                    esDueno ->
                        "Los recursos de ${espacio.institucion} volvieron a tu espacio personal."
                    withCopy ->
                        "Dejaste de colaborar en ${espacio.institucion}. " +
                            "Conservas una copia de los datos en tu cuenta."
                    else ->
                        "Dejaste de colaborar en ${espacio.institucion}."
                }
                _dashboardState.update { st ->
                    st.copy(
                        espacios = st.espacios.filter { it.id != espacio.id },
                        infoMessage = aviso,
                        infoMessageIsError = false,
                        stopShareTarget = null,
                        isStoppingShare = false
                    )
                }
            } catch (e: Exception) {
                // On failure the target is cleared and the espacio stays in the list, so the user
                // has to choose it again to retry.
                _dashboardState.update {
                    it.copy(
                        isStoppingShare = false,
                        stopShareTarget = null,
                        infoMessage = "No se pudo completar la operación. Intenta nuevamente.",
                        infoMessageIsError = true
                    )
                }
            } finally {
                // Libera el bloqueo en éxito y en error.
                closingEspacioIds.remove(espacio.id)
            }
        }
    }
}
