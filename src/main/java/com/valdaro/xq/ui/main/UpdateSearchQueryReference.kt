/*
 * Exposes the view model's search-query update as a one-argument function value.
 */
package com.valdaro.xq.ui.main

private class UpdateSearchQueryReference(
    private val viewModel: MainScreenViewModel,
) : Function1<String, Unit> {
    override fun invoke(queryText: String) {
        viewModel.updateSearchQuery(queryText)
    }
}
