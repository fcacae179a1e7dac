package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Referencia a reproducir con el estado del diálogo capturado; recibe el pin a reproducir.
 */
internal class CorreccionTpDialogReproducir(
    private val reproductor: ReproductorAudioTp,
    private val scope: CoroutineScope,
    private val pinActivo: MutableState<String?>,
    private val modelo: CorreccionTpEditorModel,
    private val tp: TrabajoPracticoRecord,
    private val entrega: EntregaTpRecord,
    private val mensaje: MutableState<String?>,
    private val error: MutableState<Boolean>,
) : (PinTp) -> Unit {
    /**
     * The pin is the only per-call argument; everything else is dialog state fixed when this
     * reference is built.
     */
    override fun invoke(pin: PinTp) = reproducir(reproductor, scope, pinActivo, modelo, tp, entrega, mensaje, error, pin)
}
