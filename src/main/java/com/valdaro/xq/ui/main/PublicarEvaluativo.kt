/*
 * Publishes an evaluativo, shows the returned copy as open, then reloads the list.
 */
package com.valdaro.xq.ui.main

internal suspend fun publicarEvaluativo(
    api: EvaluativosMultipleApi,
    examen: EvaluativoMultiple,
    abierto: androidx.compose.runtime.MutableState<EvaluativoMultiple?>,
    evaluativos: androidx.compose.runtime.MutableState<List<EvaluativoMultiple>>,
) {
    abierto.value = api.publicar(examen)
    // Loaded after publicar returns, so the list shows the new state.
    evaluativos.value = api.listar()
}
