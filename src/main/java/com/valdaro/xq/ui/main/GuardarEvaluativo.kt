/*
 * Saves the changes with the given operation and image map, then shows the returned item as open
 * and reloads the list.
 */
package com.valdaro.xq.ui.main

internal suspend fun guardarEvaluativo(
    api: EvaluativosMultipleApi,
    cambios: EvaluativoMultiple,
    operacion: String,
    imagenes: Map<String, String>,
    abierto: androidx.compose.runtime.MutableState<EvaluativoMultiple?>,
    evaluativos: androidx.compose.runtime.MutableState<List<EvaluativoMultiple>>,
) {
    abierto.value = api.guardar(cambios, operacion, imagenes)
    // Runs only after guardar returns, so the list includes the save.
    evaluativos.value = api.listar()
}
