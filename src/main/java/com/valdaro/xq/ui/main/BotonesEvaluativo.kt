/*
 * Shows the actions for one evaluativo inside a FlowRow: an open button that always appears, and a
 * Resultados button only when the evaluativo does not admit editing. Each button's click is a
 * remembered handler object that shares the scope and the ocupado and mensaje states.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Botones de un evaluativo: abrir siempre y, si no admite edición, ver resultados.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class BotonesEvaluativo(
    private val scope: CoroutineScope,
    private val api: EvaluativosMultipleApi,
    private val evaluativo: EvaluativoMultiple,
    private val abierto: MutableState<EvaluativoMultiple?>,
    private val ocupado: MutableState<Boolean>,
    private val mensaje: MutableState<String?>,
    private val resultados: MutableState<ResultadosEvaluativoMultiple?>
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Rebuilt only when scope, api or evaluativo change, so the handler keeps the state
        // holders it received at that point.
        val abrir = remember(scope, api, evaluativo) {
            ClickAbrir(api, evaluativo, abierto, scope, ocupado, mensaje)
        }
        // Reading ocupado.value here disables both buttons while it is true and recomposes them
        // when it changes.
        TextButton(onClick = abrir, enabled = !ocupado.value, content = { BotonTextoEvaluativo(evaluativo)(this) })
        if (!evaluativo.admiteEdicion) {
            val pedirResultados = remember(scope, api, evaluativo) {
                ClickResultados(api, evaluativo, resultados, scope, ocupado, mensaje)
            }
            TextButton(onClick = pedirResultados, enabled = !ocupado.value) { Text("Resultados") }
        }
    }
}
