/*
 * Passes the MiembroPizarra to actualizar as its pizarra argument rather than miembro, so no flag
 * travels with it.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

private suspend fun actualizarPizarra(
    miembro: MiembroPizarra,
    curso: CursoDestinoOption,
    cargando: MutableState<Boolean>,
    error: MutableState<String>,
    datos: MutableState<CodigoPizarra>
) {
    actualizar(curso, cargando, error, datos, pizarra = miembro)
}
