/*
 * Forwards a no-argument call to the view model's abrirCalendarioDelCurso.
 */
package com.valdaro.xq.ui.main

internal class AbrirCalendarioDelCurso(
    private val viewModel: MainScreenViewModel
) : () -> Unit {
    override fun invoke() = viewModel.abrirCalendarioDelCurso()
}
