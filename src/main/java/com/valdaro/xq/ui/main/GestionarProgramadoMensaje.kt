/*
 * Calls the gestionarMensajeProgramado callable function in us-central1 to act on one scheduled
 * message, then reports the result through setFeedback. Results are ignored if the dashboard uid
 * changed during the call, and the finally block clears the in-progress marker and may reload the
 * pizarra.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun gestionarProgramadoMensaje(
    model: MainScreenViewModel,
    id: String,
    accion: String,
    publicarEnMillis: Long?,
    state: XqDashboardState,
) {
    try {
        Firebase.functions("us-central1")
            .getHttpsCallable("gestionarMensajeProgramado")
            .call(
                mapOf(
                    "id" to id,
                    "accion" to accion,
                    "publicarEn" to publicarEnMillis,
                ),
            )
            .await()
        // Skips feedback when another user's state replaced this one while awaiting.
        if (model._dashboardState.value.uid != state.uid) return
        // Any action other than publicar or eliminar is treated as a date change.
        val mensaje = when (accion) {
            "publicar" -> "Publicación agregada a la pizarra."
            "eliminar" -> "Se eliminó el mensaje programado."
            else -> "Se cambió la fecha de publicación."
        }
        model.setFeedback(mensaje, isError = false)
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error message.
        throw cancellation
    } catch (exception: Exception) {
        if (model._dashboardState.value.uid != state.uid) return
        model.setFeedback(
            exception.message ?: "No se pudo actualizar el mensaje programado.",
            isError = true,
        )
    } finally {
        // Runs on success and failure alike, and clears programadoEnProceso only for the same uid.
        model._dashboardState.update { current ->
            if (current.uid == state.uid) current.copy(programadoEnProceso = null) else current
        }
        val after = model._dashboardState.value
        // Reloads only while the same user still views the pizarra with a course selected.
        if (after.uid == state.uid &&
            after.activeSection == DashboardSection.PIZARRA &&
            after.pizarraCurso != null
        ) {
            model.loadPizarra(after.pizarraCurso)
        }
    }
}
