/*
 * Writes the entregaCerrada flag of one trabajosPracticos document in Firestore and reports
 * success or failure through setFeedback. Feedback and the clearing of tpEnProceso happen only
 * while the dashboard uid still equals the uid of the state passed in.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.cambiarCierreEntrega(
    tp: TrabajoPracticoRecord,
    cerrada: Boolean,
    state: XqDashboardState
) {
    try {
        FirebaseFirestore.getInstance("default").collection("trabajosPracticos").document(tp.id).update("entregaCerrada", cerrada).await()
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(if (cerrada) "Cerraste las entregas de ${tp.titulo}." else "Reabriste las entregas de ${tp.titulo}.", false)
        }
    } catch (e: CancellationException) {
        // Rethrows cancellation so the generic Exception handler below cannot swallow it and post
        // an error.
        throw e
    } catch (e: Exception) {
        if (_dashboardState.value.uid == state.uid) {
            setFeedback("No se pudo cambiar el estado de las entregas.", true)
        }
    } finally {
        // Solo se limpia si el usuario del estado sigue siendo el mismo
        _dashboardState.update { currentState -> if (currentState.uid == state.uid) currentState.copy(tpEnProceso = null) else currentState }
    }
}
