package com.valdaro.xq.ui.main

/**
 * Passes the profile data and the terms acceptance to the view model unchanged.
 */
private class GuardarDatosPerfil(
    private val viewModel: MainScreenViewModel
) : (DatosPerfil, Boolean) -> Unit {
    override fun invoke(datos: DatosPerfil, aceptaTerminos: Boolean) = viewModel.guardarDatosPerfil(datos, aceptaTerminos)
}
