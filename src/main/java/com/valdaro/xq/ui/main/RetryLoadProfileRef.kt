/*
 * Adapts a no-argument callback to MainScreenViewModel.retryLoadProfile by casting the receiver.
 */
package com.valdaro.xq.ui.main

internal class RetryLoadProfileRef(private val receiver: Any) : () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).retryLoadProfile() }
}
