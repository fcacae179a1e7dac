/*
 * Suspends while the view model runs entrarAlCalendario, passing no other arguments.
 */
package com.valdaro.xq.ui.main

internal suspend fun entrarAlCalendario(
    viewModel: MainScreenViewModel
) {
    viewModel.entrarAlCalendario()
}
