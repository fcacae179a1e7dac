/*
 * Forwards the class-visibility flag to the view model's verClasesEnCalendario.
 */
package com.valdaro.xq.ui.main

internal class VerClasesEnCalendario(
    private val viewModel: MainScreenViewModel
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) = viewModel.verClasesEnCalendario(visible)
}
