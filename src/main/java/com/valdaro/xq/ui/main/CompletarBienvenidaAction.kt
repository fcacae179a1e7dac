package com.valdaro.xq.ui.main

/**
 * Passes the welcome form values on unchanged, in nombre, dni, grado order.
 */
private class CompletarBienvenidaAction(
    private val viewModel: MainScreenViewModel
) : (String, String, String) -> Unit {
    override fun invoke(
        nombre: String,
        dni: String,
        grado: String
    ) {
        viewModel.completarBienvenida(
            nombre,
            dni,
            grado
        )
    }
}
