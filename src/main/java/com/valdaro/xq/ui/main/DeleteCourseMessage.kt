/*
 * Deletes one message document from the "mensajes" collection of the "default" Firestore database,
 * then reloads the course board.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun MainScreenViewModel.deleteCourseMessage(
    mensajeId: String,
    state: XqDashboardState
) {
    try {
        FirebaseFirestore.getInstance("default")
            .collection("mensajes")
            .document(mensajeId)
            .delete()
            .await()
        // Reloads only if the same user still views the same course.
        _dashboardState.value.takeIf { it.uid == state.uid && it.pizarraCurso == state.pizarraCurso }?.pizarraCurso?.let { loadPizarra(it) }
    } catch (error: Exception) {
        // Errors are shown only while that uid is still signed in.
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(error.message ?: "No se pudo eliminar la publicación.", true)
        }
    }
}
