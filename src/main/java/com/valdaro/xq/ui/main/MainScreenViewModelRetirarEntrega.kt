/*
 * Withdraws the student's delivery of a practical work through the "gestionarEntregaTp" callable,
 * sending only the tp id and the retirar flag. On success it records the withdrawal, refreshes the
 * storage quota after a 3000 ms wait and shows feedback. Every state change checks the uid
 * captured at the start, so a result that arrives after a sign-out is dropped.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.retirarEntregaBody(
    tp: TrabajoPracticoRecord,
    uid: String,
    state: XqDashboardState,
) {
    try {
        Firebase.functions("us-central1")
            .getHttpsCallable("gestionarEntregaTp")
            .call(mapOf("tpId" to tp.id, "retirar" to true))
            .await()
        // The local entry is updated only if the same user is still on the same course board as in
        // the state passed in; otherwise the result is discarded.
        _dashboardState.update { actual ->
            if (actual.uid != uid || actual.pizarraCurso != state.pizarraCurso) {
                actual
            } else {
                // Stores null for this key rather than removing it.
                actual.copy(entregasPropias = actual.entregasPropias + (tp.id to null))
            }
        }
        if (_dashboardState.value.uid == uid) {
            refreshStorageQuota(3_000L)
            setFeedback("Entrega retirada.", false)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so it is not reported as a failed withdrawal by the generic
        // catch below.
        throw e
    } catch (e: Exception) {
        mostrarErrorEntrega(state, e, "No se pudo retirar la entrega.")
    } finally {
        // Runs even on failure, so the in-progress marker is always cleared for the same user.
        _dashboardState.update { actual ->
            if (actual.uid == uid) actual.copy(tpEnProceso = null) else actual
        }
    }
}
