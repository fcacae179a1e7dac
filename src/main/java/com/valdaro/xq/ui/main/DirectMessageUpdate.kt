/*
 * Deletes one direct message, or marks it read, under the user's document in Firestore.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.runDirectMessageUpdate(
    state: XqDashboardState,
    id: String,
    delete: Boolean
) {
    try {
        val ref = FirebaseFirestore.getInstance("default")
            .collection("usuarios").document(state.uid)
            .collection("mensajesDirectos").document(id)
        if (delete) ref.delete().await() else ref.update("leido", true).await()
    } catch (error: Exception) {
        // Error feedback appears only while the dashboard still shows the same uid, so failures
        // after a user switch stay silent.
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(error.message ?: if (delete) "No se pudo eliminar el mensaje." else "No se pudo marcar el mensaje como leído.", true)
        }
    }
}
