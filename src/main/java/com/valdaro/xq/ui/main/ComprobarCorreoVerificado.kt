/*
 * Forwards a no-argument call to the view model's comprobarCorreoVerificado.
 */
package com.valdaro.xq.ui.main

private class ComprobarCorreoVerificado(
    private val viewModel: MainScreenViewModel
) : () -> Unit {
    override fun invoke() = viewModel.comprobarCorreoVerificado()
}
