/*
 * Calls actualizar with the course and states, setting permitirRegenerar to true and leaving other
 * optional arguments default.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

private suspend fun actualizarForzado(
    curso: CursoDestinoOption,
    cargando: MutableState<Boolean>,
    error: MutableState<String>,
    datos: MutableState<CodigoPizarra>
) {
    actualizar(curso, cargando, error, datos, permitirRegenerar = true)
}
