package com.valdaro.xq.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainScreenViewModel(
    private val repository: XqRepository,
) : ViewModel() {

    private var directMessageJob: Job? = null
    private var directMessageDraft: List<String>? = null
    private var directMessageRequestId: String? = null

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    // ---- Mensajería directa con los docentes habilitados (alumno) ----

    fun sendMessageToDocente(
        docenteUid: String,
        titulo: String,
        cuerpo: String,
        onSuccess: () -> Unit,
    ) {
        val s = _dashboardState.value
        // Only read-only alumno sessions may send, and only one send can be in flight at a time.
        if (!s.isLoggedIn || s.isSendingDirectMessage || !s.isAlumnoReadOnly) return
        val asunto = titulo.trim()
        val texto = cuerpo.trim()
        val docente = docentesHabilitados().find { it.first == docenteUid }
        if (docente == null) {
            setFeedback("Tu docente todavía no te habilitó para escribirle.", isError = true)
            return
        }
        // Limits apply after trimming: a 151-character subject or an all-space body is rejected.
        if (asunto.isBlank() || asunto.length > 150 || texto.isBlank() || texto.length > 2000) {
            setFeedback("Escribí un asunto de hasta 150 caracteres y un mensaje de hasta 2000.", isError = true)
            return
        }
        // El mismo ID se reutiliza al reintentar el MISMO envío; cambiar destinatario,
        // asunto o cuerpo significa un mensaje nuevo.
        val draftKey = listOf(docenteUid, asunto, texto)
        // Comparing the trimmed draft means a retry of the same recipient, subject and body reuses
        // the request ID, while any change draws a new one.
        if (directMessageDraft != draftKey) {
            directMessageDraft = draftKey
            directMessageRequestId = UUID.randomUUID().toString()
        }
        val requestId = checkNotNull(directMessageRequestId)

        // The flag is set before launching, so a second call returns early at the guard.
        _dashboardState.update { state ->
            state.copy(isSendingDirectMessage = true)
        }
        directMessageJob = viewModelScope.launch {
            runCatching {
                repository.sendDirectMessage(
                    s.user!!.id, docenteUid, texto, requestId, asunto,
                    s.isVisitorSession, s.visitorSessionId,
                )
            }.onSuccess {
                // Clearing the draft after success makes an identical later send count as a new
                // message with a fresh ID.
                directMessageDraft = null
                directMessageRequestId = null
                setFeedback("Mensaje enviado a la docente.", isError = false)
                onSuccess()
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                directMessageJob = null
                _dashboardState.update { state ->
                    state.copy(isSendingDirectMessage = false, directMessageError = error.message)
                }
            }
        }
    }

    // ---- Lectura y borrado de mensajes directos ----

    fun markDirectMessageRead(id: String) = updateDirectMessage(id, deleted = false)

    fun deleteDirectMessage(id: String) = updateDirectMessage(id, deleted = true)

    private fun updateDirectMessage(id: String, deleted: Boolean) {
        val s = _dashboardState.value
        if (!s.isLoggedIn) return
        // El borrado vale para cualquier mensaje, pero marcar leído solo tiene sentido
        // sobre lo recibido por vos y todavía no leído.
        val msg = s.mensajesDirectos.find { it.id == id } ?: return
        if (!deleted && (msg.leido || msg.direccion != "recibido")) return

        viewModelScope.launch {
            runCatching { repository.updateDirectMessage(s.user!!.id, id, deleted) }
                .onSuccess { timestamp ->
                    _dashboardState.update { state ->
                        state.copy(
                            mensajesDirectos = if (deleted) {
                                // The message leaves the local list only after the repository call
                                // succeeds.
                                state.mensajesDirectos.filterNot { it.id == id }
                            } else {
                                state.mensajesDirectos.map {
                                    // An existing read date is kept; the returned timestamp only
                                    // fills a missing one.
                                    if (it.id == id) it.copy(
                                        leido = true,
                                        fechaLectura = it.fechaLectura ?: timestamp,
                                    ) else it
                                }
                            },
                        )
                    }
                }
                .onFailure {
                    setFeedback(
                        if (deleted) "No pude borrar el mensaje."
                        else "No pude marcar el mensaje como leído.",
                        true,
                    )
                }
        }
    }

}
