/*
 * Suspend action that stores whatever api.obtener returns for the evaluativo's id in abierto,
 * replacing the previous value.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal class ObtenerEvaluativoAbierto(
    private val api: EvaluativosMultipleApi,
    private val evaluativo: EvaluativoMultiple,
    private val abierto: MutableState<EvaluativoMultiple?>
) : suspend () -> Unit {
    override suspend fun invoke() { abierto.value = api.obtener(evaluativo.id) }
}
