package com.valdaro.xq.ui.main

/**
 * Forwards every search text change to the view model.
 */
private class UpdateSearchQueryReference(
    private val viewModel: MainScreenViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.updateSearchQuery(p1)
    }
}
