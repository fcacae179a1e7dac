/*
 * Forwards a chosen calendar item to the view model to open its assignment.
 */
package com.valdaro.xq.ui.main

internal class AbrirTrabajoDesdeCalendario(
    private val viewModel: MainScreenViewModel
) : (ElementoCalendario) -> Unit {
    override fun invoke(elemento: ElementoCalendario) = viewModel.abrirTrabajoDesdeCalendario(elemento)
}
