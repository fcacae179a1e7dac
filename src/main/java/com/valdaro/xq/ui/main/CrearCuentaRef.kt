package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards email, then password, in that order to crearCuenta. The receiver must be a
 * MainScreenViewModel.
 */
internal class CrearCuentaRef(receiver: Any) : FunctionReferenceImpl(2,
    receiver, MainScreenViewModel::class.java, "crearCuenta", "crearCuenta(Ljava/lang/String;Ljava/lang/String;)V", 0
), (String, String) -> Unit {
    override fun invoke(email: String, password: String) { (this.receiver as MainScreenViewModel).crearCuenta(email, password) }
}
