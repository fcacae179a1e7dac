/*
 * Adapts a no-argument callback to MainScreenViewModel.signOut by casting the stored receiver.
 */
package com.valdaro.xq.ui.main

internal class SignOutRef(private val receiver: Any) : () -> Unit {
    override fun invoke() { (this.receiver as MainScreenViewModel).signOut() }
}
