/*
 * Records a weight being typed for one question, keeping only entries that differ from the
 * question's saved weight.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal class PesoEditadoChange(
    private val pregunta: PreguntaMultiple,
    private val pesosEditados: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(texto: String) {
                val guardado = formatearNota(pregunta.peso)
                // The text is compared with formatearNota of the saved weight, so typing back
                // exactly that text clears the entry instead of storing a duplicate.
                val nuevos = if (texto == guardado) {
                    pesosEditados.value - pregunta.id
                } else {
                    pesosEditados.value + (pregunta.id to texto)
                }
                pesosEditados.value = nuevos
            }
}
