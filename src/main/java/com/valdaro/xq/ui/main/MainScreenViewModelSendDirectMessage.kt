/*
 * Sends a direct message through the enviarMensajeDirecto cloud function and reports the outcome
 * as feedback. On success the stored draft and request id are cleared before onSuccess runs, and
 * on failure they are kept. isSendingDirectMessage is reset afterwards unless the dashboard's uid
 * has changed.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.sendDirectMessage(
    correo: String,
    asunto: String,
    mensaje: String,
    requestId: String,
    onSuccess: () -> Unit,
    state: XqDashboardState
) {
    try {
        Firebase.functions("us-central1")
            .getHttpsCallable("enviarMensajeDirecto")
            .call(
                mapOf(
                    "email" to correo,
                    "titulo" to asunto,
                    "cuerpo" to mensaje,
                    "requestId" to requestId
                )
            )
            .await()

        directMessageDraft = null
        directMessageRequestId = null
        setFeedback("Mensaje enviado.", false)
        onSuccess()
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a send failure.
        throw exception
    } catch (exception: Exception) {
        // Uses the exception's message when present, otherwise a generic Spanish one.
        setFeedback(exception.message ?: "No se pudo enviar el mensaje.", true)
    } finally {
        // Only clear the flag if the dashboard still belongs to the same user.
        _dashboardState.update { current ->
            if (current.uid == state.uid) current.copy(isSendingDirectMessage = false) else current
        }
    }
}
