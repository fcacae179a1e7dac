/*
 * Adapts a string callback to MainScreenViewModel.enviarRecuperacionContrasena, casting the
 * receiver on each call.
 */
package com.valdaro.xq.ui.main

internal class EnviarRecuperacionContrasenaRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(email: String) { (this.receiver as MainScreenViewModel).enviarRecuperacionContrasena(email) }
}
