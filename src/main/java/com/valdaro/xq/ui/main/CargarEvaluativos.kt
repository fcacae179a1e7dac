/*
 * Loads the evaluativo list from the API and writes it into shared Compose state, either through a
 * suspend function or through a reusable suspend lambda object.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal suspend fun cargarEvaluativos(
    api: EvaluativosMultipleApi,
    evaluativos: MutableState<List<EvaluativoMultiple>>,
) {
    val listado = api.listar()
    evaluativos.value = listado
}

internal class CargarEvaluativos(
    private val api: EvaluativosMultipleApi,
    private val evaluativos: MutableState<List<EvaluativoMultiple>>
) : suspend () -> Unit {
    override suspend fun invoke() { evaluativos.value = api.listar() }
}
