/*
 * Click handler for the results button: each call passes ejecutar the scope, the ocupado and
 * mensaje states and a new CargarResultados action tied to this evaluativo and resultados.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClickResultados(
    private val api: EvaluativosMultipleApi,
    private val evaluativo: EvaluativoMultiple,
    private val resultados: MutableState<ResultadosEvaluativoMultiple?>,
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val mensaje: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        ejecutar(scope, ocupado, mensaje, CargarResultados(api, evaluativo, resultados))
    }
}
