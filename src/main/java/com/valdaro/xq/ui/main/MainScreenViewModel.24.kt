package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdaro.xq.data.AcceptOutcome
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.data.SharingRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val sharingRepository: SharingRepository
) : ViewModel() {

    internal val _dashboardState = MutableStateFlow(XqDashboardState())

    fun rejectInvitation(notif: NotificacionRecord) {
        // Only one notification can be processed at a time
        if (_dashboardState.value.processingNotificationId != null) {
            return
        }
        // Set before launching, so a repeated call made before the coroutine runs is already
        // rejected.
        _dashboardState.update { it.copy(processingNotificationId = notif.id) }
        viewModelScope.launch {
            try {
                val outcome = sharingRepository.rechazarInvitacion(currentShareUser(), notif)
                // NotAvailable is shown as an error message built from the returned estado.
                if (outcome is AcceptOutcome.NotAvailable) {
                    setFeedback(notAvailableMessage(outcome.estado), true)
                } else {
                    setFeedback(
                        "Invitación rechazada. Se notificó a " + (notif.fromNombre ?: "quien la envió") + ".",
                        false
                    )
                }
            } catch (e: Exception) {
                setFeedback("No se pudo rechazar la invitación. Intenta nuevamente.", true)
            } finally {
                // Cleared even after a failure, or every later invitation would stay blocked.
                _dashboardState.update { it.copy(processingNotificationId = null) }
            }
        }
    }

    fun markNotificationRead(notifId: String) {
        // The uid is read at call time, before the coroutine starts.
        val uid = _dashboardState.value.uid
        viewModelScope.launch {
            sharingRepository.marcarLeida(uid, notifId)
        }
    }

    fun deleteNotification(notifId: String) {
        val uid = _dashboardState.value.uid
        viewModelScope.launch {
            sharingRepository.eliminarNotificacion(uid, notifId)
        }
    }

    fun markAllNotificationsRead() {
        val state = _dashboardState.value
        // Pending invitations stay unread until they are accepted or rejected
        val ids = state.notificaciones
            .filter { !it.leida && !it.isPendingInvitation }
            .map { it.id }
        // Avoids a repository call when nothing is left to mark.
        if (ids.isEmpty()) {
            return
        }
        viewModelScope.launch {
            sharingRepository.marcarTodasLeidas(state.uid, ids)
        }
    }

    private fun primaryInstLabel(list: List<InstitucionRecord>): String {
        val record = list.firstOrNull() ?: return ""
        // Locale.ROOT keeps uppercasing independent of the device locale, so labels compare
        // consistently.
        return "${record.nivel} - ${record.nombre}".trim().uppercase(Locale.ROOT)
    }

    // A record without an institution is attributed to the primary institution
    private fun belongsToInstitution(
        recInst: String,
        activeInst: String,
        list: List<InstitucionRecord>
    ): Boolean {
        val active = activeInst.trim().uppercase(Locale.ROOT)
        val rec = recInst.trim().uppercase(Locale.ROOT)
        if (rec.isEmpty() || rec == "SIN INSTITUCIÓN SELECCIONADA") {
            val primary = primaryInstLabel(list)
            // With no institutions listed, every record without an institution matches any active
            // institution.
            return primary.isEmpty() || active == primary || active == "SIN INSTITUCIÓN SELECCIONADA"
        }
        return rec == active
    }

    // Without a turn of its own, a record falls back to its course label, and then to the morning turn
    private fun belongsToTurno(
        recInst: String,
        recTurno: String,
        recCurso: String?,
        activeInst: String,
        activeTurno: String,
        list: List<InstitucionRecord>
    ): Boolean {
        if (!belongsToInstitution(recInst, activeInst, list)) {
            return false
        }
        val active = activeTurno.trim().uppercase(Locale.ROOT)
        // With no turn selected, no record matches, even one without a turn of its own.
        if (active.isEmpty() || active == "SIN TURNO SELECCIONADO") {
            return false
        }
        val rec = recTurno.trim().uppercase(Locale.ROOT)
        if (rec.isNotEmpty()) {
            return rec == active
        }
        val curso = (recCurso ?: "").trim().uppercase(Locale.ROOT)
        if (curso.isNotEmpty()) {
            // Substring match, so course "3A - Turno Tarde" belongs to active turn "TARDE".
            return curso.contains("TURNO $active")
        }
        // A record with neither turn nor course counts only under the morning turn.
        return active == "MAÑANA"
    }

    // Without a division of its own, a record must match the "<division> - Turno <turn>" course label
    private fun belongsToDivision(
        recInst: String,
        recTurno: String,
        recDiv: String,
        recCurso: String?,
        activeInst: String,
        activeTurno: String,
        activeDiv: String,
        list: List<InstitucionRecord>
    ): Boolean {
        if (!belongsToTurno(recInst, recTurno, recCurso, activeInst, activeTurno, list)) {
            return false
        }
        val active = activeDiv.trim().uppercase(Locale.ROOT)
        // With no division selected, no record matches.
        if (active.isEmpty() || active == "SIN GRADO/CURSO SELECCIONADO") {
            return false
        }
        val rec = recDiv.trim().uppercase(Locale.ROOT)
        if (rec.isNotEmpty()) {
            return rec == active
        }
        // Raw active values are joined, then trimmed and uppercased as a whole: division "3A" with
        // turn "Tarde" expects course "3A - TURNO TARDE".
        val expected = "$activeDiv - Turno $activeTurno".trim().uppercase(Locale.ROOT)
        val curso = (recCurso ?: "").trim().uppercase(Locale.ROOT)
        return curso == expected
    }
}
