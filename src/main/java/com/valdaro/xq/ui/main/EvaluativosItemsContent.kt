/*
 * Renders the evaluativo at a given index as a full-width Card through EvaluativoCardContent, with
 * an open handler and a results handler. Both handlers share the instance's coroutine scope and
 * its ocupado and mensaje states. The open handler updates abierto and the results handler updates
 * resultados. invoke takes an item scope and an index, the shape of a lazy-list item callback.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/** Muestra cada evaluativo de la lista en una tarjeta a todo el ancho. */
private class EvaluativosItemsContent(
    private val items: List<EvaluativoMultiple>,
    private val coroutineScope: CoroutineScope,
    private val api: EvaluativosMultipleApi,
    private val abierto: MutableState<EvaluativoMultiple?>,
    private val ocupado: MutableState<Boolean>,
    private val mensaje: MutableState<String?>,
    private val resultados: MutableState<ResultadosEvaluativoMultiple?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val examen = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            // New ClickAbrir and ClickResultados objects are built on every recomposition, because
            // neither is wrapped in remember.
            EvaluativoCardContent(
                evaluativo = examen,
                onAbrir = ClickAbrir(api, examen, abierto, coroutineScope, ocupado, mensaje),
                onResultados = ClickResultados(api, examen, resultados, coroutineScope, ocupado, mensaje)
            )
        }
    }
}
