package com.valdaro.xq.ui.main

/**
 * Passes the profile data and photo flag to the view model unchanged.
 */
private class GuardarDatosPerfil(
    private val viewModel: MainScreenViewModel
) : (DatosPerfil, Boolean) -> Unit {
    override fun invoke(datos: DatosPerfil, tieneFoto: Boolean) = viewModel.guardarDatosPerfil(datos, tieneFoto)
}
