/*
 * Click handler for the open button: each call passes ejecutar the scope, the ocupado and mensaje
 * states and a new action that loads the evaluativo into abierto.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ClickAbrir(
    private val api: EvaluativosMultipleApi,
    private val evaluativo: EvaluativoMultiple,
    private val abierto: MutableState<EvaluativoMultiple?>,
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val mensaje: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        ejecutar(scope, ocupado, mensaje, ObtenerEvaluativoAbierto(api, evaluativo, abierto))
    }
}
