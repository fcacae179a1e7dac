package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

/**
 * Cierra el examen: `abierto` toma el evaluativo devuelto por la API
 * y `evaluativos` se vuelve a cargar.
 */
internal suspend fun cerrarYListar(
    api: EvaluativosMultipleApi,
    examen: EvaluativoMultiple,
    abierto: MutableState<EvaluativoMultiple?>,
    evaluativos: MutableState<List<EvaluativoMultiple>>
) {
    // Same order as above: a failure in listar leaves abierto already set to the closed
    // evaluativo.
    abierto.value = api.cerrar(examen)
    evaluativos.value = api.listar()
}
