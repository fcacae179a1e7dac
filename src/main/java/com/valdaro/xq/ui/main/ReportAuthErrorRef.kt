/*
 * Adapts a string callback to MainScreenViewModel.reportAuthError by casting the receiver.
 */
package com.valdaro.xq.ui.main

internal class ReportAuthErrorRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(error: String) { (this.receiver as MainScreenViewModel).reportAuthError(error) }
}
