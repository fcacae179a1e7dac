package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal suspend fun cargarEvaluativos(
    api: EvaluativosMultipleApi,
    evaluativos: MutableState<List<EvaluativoMultiple>>,
) {
    // If listar throws, the current list is left unchanged.
    val listado = api.listar()
    evaluativos.value = listado
}
