package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.ShareMode
import com.valdaro.xq.data.SharingRepository
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel : ViewModel() {

    private var allAsignaturas: List<AsignaturaRecord> = emptyList()
    internal var allAlumnos: List<AlumnoRecord> = emptyList()
    internal val _dashboardState = MutableStateFlow(XqDashboardState())

    private val sharingRepository = SharingRepository()


    fun sendShareInvitation(
        rawEmail: String,
        mode: ShareMode,
        selection: List<ShareSelectionTurno>
    ) {
        // Without an open share dialog there is nothing to send. The dialog is captured before
        // launching, so institucion and instLabel stay fixed for the whole request.
        val dialog = _dashboardState.value.shareDialog ?: return
        val normalizedEmail = rawEmail.trim().lowercase()
        // Checks run in order and only the first failure is shown. A missing plan is reported
        // before a bad email.
        val validationError = when {
            !_dashboardState.value.puedeCompartirRecursos ->
                mensajeCompartirSinPlan(_dashboardState.value.suscripcion)
            !normalizedEmail.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) ->
                "Ingresa un correo electrónico válido."
            normalizedEmail == _dashboardState.value.docenteEmail.trim().lowercase() ->
                "No puedes compartir recursos contigo mismo."
            selection.isEmpty() ->
                "Selecciona al menos un turno, un grado/curso o una asignatura."
            else -> null
        }
        if (validationError != null) {
            updateShareDialog { it.copy(sendError = validationError) }
            return
        }

        updateShareDialog { it.copy(isSending = true, sendSuccess = "Verificando destinatario...", sendError = null) }

        viewModelScope.launch {
            val sender = currentShareUser()
            try {
                // Lookup failures are handled apart from the outer catch. On FAILED_PRECONDITION
                // the server's message is shown, or the plan message if it has none; any other
                // error gets a connection message.
                val recipient = try {
                    sharingRepository.buscarUsuario(normalizedEmail)
                } catch (e: Exception) {
                    val message = if (e is FirebaseFunctionsException &&
                        e.code == FirebaseFunctionsException.Code.FAILED_PRECONDITION
                    ) {
                        e.message ?: mensajeCompartirSinPlan(_dashboardState.value.suscripcion)
                    } else {
                        "No se pudo verificar el destinatario. Revisa tu conexión e intenta nuevamente."
                    }
                    updateShareDialog { it.copy(isSending = false, sendSuccess = null, sendError = message) }
                    return@launch
                }

                // For an unknown address a notice is saved for the sender and nothing is shared.
                if (!recipient.existe) {
                    sharingRepository.crearAviso(
                        userId = sender.uid,
                        titulo = "Invitación desestimada",
                        mensaje = "No existe ninguna cuenta registrada con el correo $normalizedEmail. No se compartió ningún recurso de ${dialog.instLabel}."
                    )
                    updateShareDialog {
                        it.copy(
                            isSending = false,
                            sendSuccess = null,
                            sendError = "No existe ningún usuario registrado con el correo $normalizedEmail. La invitación se desestimó y no se compartió ningún recurso."
                        )
                    }
                    return@launch
                }
                // The uid check catches the sender's own account when it is reached through an
                // address other than the stored docente email.
                if (recipient.uid == sender.uid) {
                    updateShareDialog { it.copy(isSending = false, sendSuccess = null, sendError = "No puedes compartir recursos contigo mismo.") }
                    return@launch
                }

                // The unfiltered bundle is kept so the ignored count is measured against the full
                // selection.
                val quotaBundle = collectShareBundle(dialog.institucion, dialog.instLabel, selection)
                var ignoredSpaceAsignaturas = 0
                var bundle = quotaBundle
                if (mode == ShareMode.COLABORATIVO) {
                    // Records already linked to a shared space are left out of a collaborative invitation.
                    val currentAsignaturaSpaceIds = allAsignaturas
                        .filter { it.espacioId != null }
                        .map { it.id }
                        .toSet()
                    val currentAlumnoSpaceIds = allAlumnos
                        .filter { it.espacioId != null }
                        .map { it.id }
                        .toSet()
                    ignoredSpaceAsignaturas = quotaBundle.asignaturas.count { it.id in currentAsignaturaSpaceIds }
                    bundle = quotaBundle.copy(
                        asignaturas = quotaBundle.asignaturas.filter { it.id !in currentAsignaturaSpaceIds },
                        alumnos = quotaBundle.alumnos.filter { it.id !in currentAlumnoSpaceIds }
                    )
                    // Counts every asignatura picked across turnos and divisiones. If none were
                    // picked, an empty filtered bundle still goes ahead; only a pick that was
                    // entirely filtered out is refused.
                    val selectedAsignaturaCount = selection.sumOf { turno -> turno.divisiones.sumOf { division -> division.asignaturas.size } }
                    if (selectedAsignaturaCount > 0 && bundle.asignaturas.isEmpty()) {
                        updateShareDialog {
                            it.copy(isSending = false, sendSuccess = null, sendError = "Las asignaturas seleccionadas ya están en un espacio colaborativo. Para compartirlas con otra persona usa el modo copia.")
                        }
                        return@launch
                    }
                }

                updateShareDialog { it.copy(sendSuccess = "Enviando invitación...") }
                val spaceId = sharingRepository.enviarInvitacion(
                    sender,
                    recipient,
                    mode,
                    dialog.instLabel,
                    buildShareSummary(dialog.instLabel, selection),
                    bundle
                )
                // Only records that had no espacioId get the new space id, so existing links are
                // kept. A null spaceId leaves local records unchanged.
                if (spaceId != null) {
                    val linkedAsignaturaIds = bundle.asignaturas.map { it.id }.toSet()
                    val linkedAlumnoIds = bundle.alumnos.map { it.id }.toSet()
                    allAsignaturas = allAsignaturas.map {
                        if (it.id in linkedAsignaturaIds && it.espacioId == null) it.copy(espacioId = spaceId) else it
                    }.toMutableList()
                    allAlumnos = allAlumnos.map {
                        if (it.id in linkedAlumnoIds && it.espacioId == null) it.copy(espacioId = spaceId) else it
                    }
                    subscribeEspacio(spaceId)
                }
                val ignoredSuffix = if (ignoredSpaceAsignaturas > 0) {
                    " $ignoredSpaceAsignaturas asignatura(s) que ya eran colaborativas no se incluyeron."
                } else ""
                val modeLabel = if (mode == ShareMode.COLABORATIVO) "colaborativa" else "como copia"
                // The dialog is closed before the refresh and the feedback message.
                _dashboardState.update { it.copy(shareDialog = null) }
                refreshAfterSharedChange()
                setFeedback("Invitación $modeLabel enviada a ${recipient.email.ifBlank { normalizedEmail }} (${bundle.asignaturas.size} asignatura(s), ${bundle.alumnos.size} alumno(s)).$ignoredSuffix", false)
            } catch (e: Exception) {
                updateShareDialog { it.copy(isSending = false, sendSuccess = null, sendError = "No se pudo completar la invitación. Intenta nuevamente.") }
            }
        }
    }


    /**
     * Any estado other than these two gets the generic message.
     */
    private fun notAvailableMessage(estado: String): String = when (estado) {
        "aceptada" -> "Esta invitación ya fue aceptada."
        "rechazada" -> "Esta invitación ya fue rechazada."
        else -> "La invitación ya no está disponible."
    }

}
