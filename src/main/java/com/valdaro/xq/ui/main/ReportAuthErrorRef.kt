package com.valdaro.xq.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the error text to reportAuthError. The receiver must be a MainScreenViewModel, or
 * invoke throws.
 */
internal class ReportAuthErrorRef(receiver: Any) : FunctionReferenceImpl(1,
    receiver, MainScreenViewModel::class.java, "reportAuthError", "reportAuthError(Ljava/lang/String;)V", 0
), (String) -> Unit {
    override fun invoke(error: String) { (this.receiver as MainScreenViewModel).reportAuthError(error) }
}
