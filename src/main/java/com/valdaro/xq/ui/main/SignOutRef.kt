package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invokes signOut. The receiver must be a MainScreenViewModel, or invoke throws
 * ClassCastException.
 */
internal class SignOutRef(receiver: Any) : FunctionReferenceImpl(0,
    receiver, MainScreenViewModel::class.java, "signOut", "signOut()V", 0
), () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).signOut() }
}
