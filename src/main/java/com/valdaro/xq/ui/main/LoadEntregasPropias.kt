/*
 * Fetches the user's own submission for each pending assignment from Firestore in sequence,
 * storing null when none exists and collecting ids whose read failed, while cancellation is
 * rethrown. It then merges the results into the dashboard state.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

private suspend fun loadEntregasPropias(
    pendientes: List<TrabajoPracticoRecord>,
    uid: String,
    model: MainScreenViewModel,
    curso: CursoDestinoOption
) {
    val firestore = FirebaseFirestore.getInstance("default")
    val entregas = mutableMapOf<String, EntregaTpRecord?>()
    val errores = mutableSetOf<String>()
    pendientes.forEach { trabajo ->
        try {
            val snapshot = firestore.collection("trabajosPracticos")
                .document(trabajo.id)
                .collection("entregas")
                .document(uid)
                .get()
                .await()
            entregas[trabajo.id] = if (snapshot.exists()) model.parseEntrega(snapshot) else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            errores.add(trabajo.id)
        }
    }
    model._dashboardState.update { state ->
        if (state.uid != uid || state.pizarraCurso != curso) {
            return@update state
        }
        // New entries override existing ones per assignment id, while the error set replaces the
        // previous one.
        state.copy(
            entregasPropias = state.entregasPropias + entregas,
            erroresEntregasPropias = errores
        )
    }
}
