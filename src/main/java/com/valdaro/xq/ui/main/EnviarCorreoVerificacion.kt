/*
 * Forwards a no-argument call to the view model's enviarCorreoVerificacion.
 */
package com.valdaro.xq.ui.main

private class EnviarCorreoVerificacion(
    private val viewModel: MainScreenViewModel
) : () -> Unit {
    override fun invoke() = viewModel.enviarCorreoVerificacion()
}
