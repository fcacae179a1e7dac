/*
 * For an index, reads the result row and its intento, then passes them to ResultadoCard with the
 * single evaluativo that every row shares. The scope, api and state holders are fixed when the
 * instance is built, so every row reads and writes the same resultados, ocupado and mensaje
 * objects.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one result row as a full-width card, passing the shared states and coroutine scope on to
 * ResultadoCard.
 */
private class ResultadosItemsContent(
    private val items: List<ResultadoMultiple>,
    private val evaluativo: EvaluativoMultiple,
    private val coroutineScope: CoroutineScope,
    private val api: EvaluativosMultipleApi,
    private val resultados: MutableState<ResultadosEvaluativoMultiple?>,
    private val ocupado: MutableState<Boolean>,
    private val mensaje: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val fila = items[index]
        // The attempt is read from the row and passed to ResultadoCard next to the row itself.
        val intento = fila.intento
        Card(modifier = Modifier.fillMaxWidth()) {
            ResultadoCard(
                resultado = fila,
                intento = intento,
                evaluativo = evaluativo,
                scope = coroutineScope,
                api = api,
                resultados = resultados,
                ocupado = ocupado,
                mensaje = mensaje
            )
        }
    }
}
