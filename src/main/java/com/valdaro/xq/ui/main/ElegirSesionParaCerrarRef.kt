/*
 * Adapts a nullable-string callback to MainScreenViewModel.elegirSesionParaCerrar, casting the
 * receiver each call.
 */
package com.valdaro.xq.ui.main

internal class ElegirSesionParaCerrarRef(private val receiver: Any) : (String?) -> Unit {
    override fun invoke(sesion: String?) { (this.receiver as MainScreenViewModel).elegirSesionParaCerrar(sesion) }
}
