/*
 * Asks the "notificarPublicacion" callable function to notify about the publication with this tipo
 * and id. runCatching swallows every failure, cancellation included, and the result is discarded.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.notificarPublicacion(tipo: String, id: String) {
    runCatching {
        Firebase.functions("us-central1")
            .getHttpsCallable("notificarPublicacion")
            .call(
                hashMapOf(
                    "tipo" to tipo,
                    "id" to id,
                )
            )
            .await()
    }
}
