/*
 * Adapts the view model's cargarSesionesAbiertas to a plain no-argument function value.
 */
package com.valdaro.xq.ui.main

private class CargarSesionesAbiertasRef(private val receiver: MainScreenViewModel) : () -> Unit {
    override fun invoke() { receiver.cargarSesionesAbiertas() }
}
