/*
 * Click handler that asks the view model to open one turno by its name.
 */
package com.valdaro.xq.ui.main

internal class TurnoAbrirAction(
    private val viewModel: MainScreenViewModel,
    private val turno: TurnoResumen,
) : () -> Unit {
    override fun invoke() {
        viewModel.abrirTurno(turno.nombre)
    }
}
