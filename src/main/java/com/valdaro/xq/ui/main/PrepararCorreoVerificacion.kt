/*
 * Calls the "prepararCorreoVerificacion" callable function and returns its result. Cancellation is
 * rethrown; any other failure is reported through registrarErrorAuth and yields null.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.prepararCorreoVerificacion(): HttpsCallableResult? {
    return try {
        Firebase.functions("us-central1")
            .getHttpsCallable("prepararCorreoVerificacion")
            .call()
            .await()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        registrarErrorAuth("preparar el correo", error)
        // Callers can tell a failure apart from a completed call only by this null.
        null
    }
}
