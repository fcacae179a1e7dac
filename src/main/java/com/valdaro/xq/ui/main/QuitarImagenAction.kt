package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal class QuitarImagenAction(
    private val pregunta: PreguntaMultiple,
    private val imagenes: MutableState<Map<String, String?>>,
) : () -> Unit {
    /**
     * Uses the pregunta captured when built, so a new instance is needed whenever the question
     * changes.
     */
    override fun invoke() {
                // A null entry marks the saved image for removal; otherwise only the pending one is dropped.
                imagenes.value =
                    if (pregunta.tieneImagen) {
                        imagenes.value + (pregunta.id to null)
                    } else {
                        imagenes.value - pregunta.id
                    }
            }
}
