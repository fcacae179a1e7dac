package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invokes retryLoadProfile. The receiver must be a MainScreenViewModel, or invoke throws
 * ClassCastException.
 */
internal class RetryLoadProfileRef(receiver: Any) : FunctionReferenceImpl(0,
    receiver, MainScreenViewModel::class.java, "retryLoadProfile", "retryLoadProfile()V", 0
), () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).retryLoadProfile() }
}
