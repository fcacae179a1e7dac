/*
 * Adapts quitarCapturaSugerencia to a function value that forwards its Int index unchanged.
 */
package com.valdaro.xq.ui.main

private class QuitarCapturaSugerenciaRef(private val receiver: MainScreenViewModel) : (Int) -> Unit {
    override fun invoke(indice: Int) { receiver.quitarCapturaSugerencia(indice) }
}
