package com.valdaro.xq.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Al salir de CorreccionTpDialog cierra el grabador, si hay uno, y el reproductor.
 */
class CorreccionTpDialogDisposeEffect(
    private val reproductor: ReproductorAudioTp,
    private val grabador: MutableState<GrabadorAudioTp?>,
) : DisposableEffectResult {
    override fun dispose() {
        // When no recorder is set, only the player is closed.
        grabador.value?.cerrar()
        reproductor.cerrar()
    }
}
