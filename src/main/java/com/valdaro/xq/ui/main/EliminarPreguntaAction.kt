/*
 * Deletes one question from the edited evaluation and drops its image and edited-weight entries,
 * so no per-question state stays keyed to that id.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal class EliminarPreguntaAction(
    private val pregunta: PreguntaMultiple,
    private val cambios: MutableState<EvaluativoMultiple>,
    private val imagenes: MutableState<Map<String, String?>>,
    private val pesosEditados: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
                val actual = cambios.value
                // filterNot removes every question with this id; if none matches, the list is
                // unchanged.
                cambios.value = actual.copy(preguntas = actual.preguntas.filterNot { it.id == pregunta.id })
                imagenes.value = imagenes.value - pregunta.id
                pesosEditados.value = pesosEditados.value - pregunta.id
            }
}
