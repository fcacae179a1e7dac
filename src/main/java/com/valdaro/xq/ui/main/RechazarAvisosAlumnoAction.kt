/*
 * Wraps the view model's rechazarAvisosAlumno call as a no-argument function value.
 */
package com.valdaro.xq.ui.main

private class RechazarAvisosAlumnoAction(
    private val viewModel: MainScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rechazarAvisosAlumno()
    }
}
