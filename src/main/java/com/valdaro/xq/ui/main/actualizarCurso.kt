/*
 * Forwards a course and its three states to actualizar, leaving every optional argument at its
 * default.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

private suspend fun actualizarCurso(
    curso: CursoDestinoOption,
    cargando: MutableState<Boolean>,
    error: MutableState<String>,
    datos: MutableState<CodigoPizarra>
) {
    actualizar(curso, cargando, error, datos)
}
