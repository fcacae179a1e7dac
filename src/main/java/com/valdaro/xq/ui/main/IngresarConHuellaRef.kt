package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invokes ingresarConHuella. The receiver must be a MainScreenViewModel, or invoke throws
 * ClassCastException.
 */
internal class IngresarConHuellaRef(receiver: Any) : FunctionReferenceImpl(0,
    receiver, MainScreenViewModel::class.java, "ingresarConHuella", "ingresarConHuella()V", 0
), () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).ingresarConHuella() }
}
