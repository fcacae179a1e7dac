/*
 * Calls the enviarMensajeAlumno function to message a teacher, clearing the draft and request id
 * on success and reporting errors through setFeedback. Cancellation is rethrown, not shown as an
 * error. The sending flag is reset in every outcome, but only if the uid still matches the
 * caller's captured state.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.sendMessageToDocenteCoroutine(
    docenteUid: String,
    asunto: String,
    mensaje: String,
    requestId: String,
    onSuccess: () -> Unit,
    state: XqDashboardState
) {
    try {
        val data = mapOf(
            "docenteUid" to docenteUid,
            "titulo"     to asunto,
            "cuerpo"     to mensaje,
            "requestId"  to requestId
        )
        Firebase.functions("us-central1")
            .getHttpsCallable("enviarMensajeAlumno")
            .call(data)
            .await()
        // Cleared only after success, so a failed send keeps the draft and request id.
        directMessageDraft = null
        directMessageRequestId = null
        setFeedback("Mensaje enviado.", false)
        onSuccess()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        setFeedback(error.message ?: "No se pudo enviar el mensaje.", true)
    } finally {
        // Only clear the sending flag if the same user is still signed in.
        _dashboardState.update { current ->
            if (current.uid == state.uid) current.copy(isSendingDirectMessage = false) else current
        }
    }
}
