/*
 * Adapts cerrarSesionAbierta to a function value that passes its String argument through
 * unchanged.
 */
package com.valdaro.xq.ui.main

private class CerrarSesionAbiertaRef(private val receiver: MainScreenViewModel) : (String) -> Unit {
    override fun invoke(id: String) { receiver.cerrarSesionAbierta(id) }
}
