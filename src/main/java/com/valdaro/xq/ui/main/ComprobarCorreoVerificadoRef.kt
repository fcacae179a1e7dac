/*
 * Adapts the view model's comprobarCorreoVerificado to a plain no-argument function value.
 */
package com.valdaro.xq.ui.main

private class ComprobarCorreoVerificadoRef(private val receiver: MainScreenViewModel) : () -> Unit {
    override fun invoke() { receiver.comprobarCorreoVerificado() }
}
