/*
 * Forwards a chosen calendar item to the view model to open its class.
 */
package com.valdaro.xq.ui.main

internal class AbrirClaseDesdeCalendario(
    private val viewModel: MainScreenViewModel
) : (ElementoCalendario) -> Unit {
    override fun invoke(elemento: ElementoCalendario) = viewModel.abrirClaseDesdeCalendario(elemento)
}
