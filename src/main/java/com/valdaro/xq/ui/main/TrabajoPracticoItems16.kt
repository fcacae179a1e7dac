/*
 * Renders one lazy-list row as a TrabajoPracticoCard. The card gets the record plus the shared
 * XqDashboardState, the view model and the now timestamp fixed at construction.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TrabajoPracticoItems16(
    private val items: List<TrabajoPracticoRecord>,
    private val state: XqDashboardState,
    private val viewModel: MainScreenViewModel,
    private val now: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        // The index must be within items, or the list access throws.
                        val tp = items[index]
                        TrabajoPracticoCard(
                            tp,
                            state,
                            viewModel,
                            now
                        )
    }
}
