package com.valdaro.xq.ui.main

/**
 * Passes the welcome form values on unchanged, in rol, apellidoYNombre, dni order.
 */
private class CompletarBienvenidaAction(
    private val viewModel: MainScreenViewModel
) : (String, String, String) -> Unit {
    override fun invoke(
        rol: String,
        apellidoYNombre: String,
        dni: String
    ) {
        viewModel.completarBienvenida(
            rol,
            apellidoYNombre,
            dni
        )
    }
}
