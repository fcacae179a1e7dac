/*
 * Joins a board by code through the callable Cloud Function unirsePizarra in us-central1 and
 * reports the outcome as feedback. Success and error are applied only while the signed-in uid
 * still matches the one in the given state, so a late result after a user change is ignored. The
 * finally block then clears the membership-updating flag for that same user.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

@Suppress("TooGenericExceptionCaught")
internal suspend fun MainScreenViewModel.unirseAPizarra(
    codigo: String,
    state: XqDashboardState,
    onSuccess: () -> Unit
) {
    try {
        val result = Firebase.functions("us-central1")
            .getHttpsCallable("unirsePizarra")
            .call(mapOf("codigo" to codigo))
            .await()
        // A response that is not a map leaves data null, which gives the just-joined message.
        val data = result.data as? Map<*, *>
        if (_dashboardState.value.uid == state.uid) {
            onSuccess()
            setFeedback(
                if (data?.get("yaEraMiembro") == true) {
                    "Ya formás parte de esta pizarra."
                } else {
                    "Ya te uniste a la pizarra."
                },
                false
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a join error; finally still clears the flag.
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(
                e.message ?: "No se pudo ingresar a la pizarra.",
                true
            )
        }
    } finally {
        limpiarEstado(state)
    }
}

// Clears the joining flag only if the same user is still signed in.
private fun MainScreenViewModel.limpiarEstado(expected: XqDashboardState) {
    _dashboardState.update { current ->
        if (current.uid == expected.uid) current.copy(actualizandoMembresia = false) else current
    }
}
