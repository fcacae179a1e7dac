/*
 * Forwards optional photo bytes to the view model's guardarFotoPerfil without checking them.
 */
package com.valdaro.xq.ui.main

private class GuardarFotoPerfil(
    private val viewModel: MainScreenViewModel
) : (ByteArray?) -> Unit {
    override fun invoke(bytes: ByteArray?) = viewModel.guardarFotoPerfil(bytes)
}
