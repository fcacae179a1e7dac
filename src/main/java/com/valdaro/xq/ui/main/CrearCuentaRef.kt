/*
 * Adapts a two-string callback to MainScreenViewModel.crearCuenta, casting the receiver on each
 * call.
 */
package com.valdaro.xq.ui.main

internal class CrearCuentaRef(private val receiver: Any) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) { (this.receiver as MainScreenViewModel).crearCuenta(email, password) }
}
