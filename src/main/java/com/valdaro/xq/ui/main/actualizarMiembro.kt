/*
 * Forwards a MiembroPizarra, a Boolean flag and a course's states to actualizar.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

private suspend fun actualizarMiembro(
    miembro: MiembroPizarra,
    valor: Boolean,
    curso: CursoDestinoOption,
    cargando: MutableState<Boolean>,
    error: MutableState<String>,
    datos: MutableState<CodigoPizarra>
) {
    // The to infix builds a Pair, so miembro m with valor true arrives as (m, true).
    actualizar(curso, cargando, error, datos, miembro = miembro to valor)
}
