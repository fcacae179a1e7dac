/*
 * Fetches the results of a multiple evaluative from the api and stores them in a Compose state,
 * either by direct suspend call or as a reusable suspend lambda object.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal suspend fun cargarResultados(
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    resultados: MutableState<ResultadosEvaluativoMultiple?>
) {
    resultados.value = api.resultados(evaluativo)
}

/**
 * Does the same assignment, wrapped as a suspend () -> Unit value that can be passed around.
 */
internal class CargarResultados(
    private val api: EvaluativosMultipleApi,
    private val evaluativo: EvaluativoMultiple,
    private val resultados: MutableState<ResultadosEvaluativoMultiple?>
) : suspend () -> Unit {
    override suspend fun invoke() { resultados.value = api.resultados(evaluativo) }
}
