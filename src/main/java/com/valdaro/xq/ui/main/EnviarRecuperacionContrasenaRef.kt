package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards email to enviarRecuperacionContrasena. The receiver must be a MainScreenViewModel, or
 * invoke throws.
 */
internal class EnviarRecuperacionContrasenaRef(receiver: Any) : FunctionReferenceImpl(1,
    receiver, MainScreenViewModel::class.java, "enviarRecuperacionContrasena", "enviarRecuperacionContrasena(Ljava/lang/String;)V", 0
), (String) -> Unit {
    override fun invoke(email: String) { (this.receiver as MainScreenViewModel).enviarRecuperacionContrasena(email) }
}
