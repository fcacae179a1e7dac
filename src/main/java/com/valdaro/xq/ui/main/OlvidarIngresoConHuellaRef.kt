/*
 * Adapts a no-argument callback to MainScreenViewModel.olvidarIngresoConHuella by casting the
 * receiver.
 */
package com.valdaro.xq.ui.main

internal class OlvidarIngresoConHuellaRef(private val receiver: Any) : () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).olvidarIngresoConHuella() }
}
