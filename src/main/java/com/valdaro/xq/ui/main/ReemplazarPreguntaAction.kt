/*
 * Swaps in an edited question by matching its id, keeping the list order.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal class ReemplazarPreguntaAction(
    private val cambios: MutableState<EvaluativoMultiple>,
) : (PreguntaMultiple) -> Unit {
    override fun invoke(nueva: PreguntaMultiple) {
        val actual = cambios.value
        // With no matching id nothing changes, so this never adds questions.
        val preguntas = actual.preguntas.map { if (it.id == nueva.id) nueva else it }
        cambios.value = actual.copy(preguntas = preguntas)
    }
}
