/*
 * Schedules an evaluativo for a fecha, then shows the returned item as open and reloads the list.
 */
package com.valdaro.xq.ui.main

internal suspend fun programarEvaluativo(
    api: EvaluativosMultipleApi,
    examen: EvaluativoMultiple,
    fecha: Long,
    abierto: androidx.compose.runtime.MutableState<EvaluativoMultiple?>,
    evaluativos: androidx.compose.runtime.MutableState<List<EvaluativoMultiple>>,
) {
    abierto.value = api.programar(examen, fecha)
    // Skipped if programar throws, so the list stays unchanged.
    evaluativos.value = api.listar()
}
