/*
 * Publishes grades for an evaluativo and then refreshes state in order: first a copy of listado
 * built with the returned value, then freshly fetched results, and finally the reloaded evaluativo
 * list.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal suspend fun publicarNotasYRecargar(
    api: EvaluativosMultipleApi,
    evaluativo: EvaluativoMultiple,
    listado: ResultadosEvaluativoMultiple,
    resultados: MutableState<ResultadosEvaluativoMultiple?>,
    evaluativos: MutableState<List<EvaluativoMultiple>>,
) {
    val resultado = api.publicarNotas(evaluativo)
    resultados.value = listado.copy(resultado)
    val listadoActualizado = api.resultados(resultado)
    resultados.value = listadoActualizado
    val listaActualizada = api.listar()
    evaluativos.value = listaActualizada
}
