/*
 * Renders one lazy-list row for an EvaluativoPendienteMultiple. It finds the item's PizarraAlumno
 * by pizarraId and draws an EvaluativoPendienteCard. A click on the card writes this evaluativo's
 * id into the shared evaluativoDestacado state.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class EvaluativoPendienteItems4(
    private val items: List<EvaluativoPendienteMultiple>,
    private val pizarrasPorId: Map<String, PizarraAlumno>,
    private val evaluativoDestacado: MutableState<String?>,
    private val viewModel: MainScreenViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        val evaluativo = items[index]
                        // getValue throws NoSuchElementException when pizarrasPorId has no entry
                        // for this pizarraId, so the map must cover every item in the list.
                        val pizarra = pizarrasPorId.getValue(evaluativo.pizarraId)
                        // Keyed so a changed item or state holder gets a fresh lambda; clicking
                        // stores this evaluativo's id as highlighted.
                        val onClick = remember(evaluativoDestacado, evaluativo, viewModel, pizarra) {
                            { evaluativoDestacado.value = evaluativo.evaluativo.id }
                        }
                        EvaluativoPendienteCard(evaluativo, pizarra, onClick)
    }
}
