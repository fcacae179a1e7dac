/*
 * Adapts a no-argument callback to MainScreenViewModel.ingresarConHuella by casting the receiver.
 */
package com.valdaro.xq.ui.main

internal class IngresarConHuellaRef(private val receiver: Any) : () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).ingresarConHuella() }
}
