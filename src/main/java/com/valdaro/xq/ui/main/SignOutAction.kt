/*
 * Wraps the view model's signOut call as a no-argument function value.
 */
package com.valdaro.xq.ui.main

private class SignOutAction(
    private val viewModel: MainScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
