package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

/**
 * If api.resultados throws, resultados keeps its previous value.
 */
suspend fun cargarResultados(
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    resultados: MutableState<ResultadosEvaluativoMultiple?>
) {
    resultados.value = api.resultados(evaluativo)
}
