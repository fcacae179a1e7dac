package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invokes olvidarIngresoConHuella. The receiver must be a MainScreenViewModel, or invoke throws
 * ClassCastException.
 */
internal class OlvidarIngresoConHuellaRef(receiver: Any) : FunctionReferenceImpl(0,
    receiver, MainScreenViewModel::class.java, "olvidarIngresoConHuella", "olvidarIngresoConHuella()V", 0
), () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).olvidarIngresoConHuella() }
}
