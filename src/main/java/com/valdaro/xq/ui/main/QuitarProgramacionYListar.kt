package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

/**
 * Quita la programación del examen: `abierto` toma el evaluativo devuelto por la API
 * y `evaluativos` se vuelve a cargar.
 */
internal suspend fun quitarProgramacionYListar(
    api: EvaluativosMultipleApi,
    examen: EvaluativoMultiple,
    abierto: MutableState<EvaluativoMultiple?>,
    evaluativos: MutableState<List<EvaluativoMultiple>>
) {
    // If this call throws, neither state changes; if listar throws, abierto already holds the new
    // value.
    abierto.value = api.quitarProgramacion(examen)
    evaluativos.value = api.listar()
}
