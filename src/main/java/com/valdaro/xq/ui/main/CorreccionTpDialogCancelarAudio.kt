package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

/**
 * Referencia a cancelarAudio con el grabador, el error de audio y el pin pendiente capturados.
 */
internal class CorreccionTpDialogCancelarAudio(
    private val grabador: MutableState<GrabadorAudioTp?>,
    private val errorAudio: MutableState<String?>,
    private val pinPendiente: MutableState<PinTp?>,
) : () -> Unit {
    /**
     * Passes the MutableState holders, not their values, so cancelarAudio works on current state.
     */
    override fun invoke() = cancelarAudio(grabador, errorAudio, pinPendiente)
}
