/*
 * Renders the lazy-list row at the given index as a PublicacionPizarraCard for that record. An
 * index outside the list throws.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PublicacionPizarraItems12(
    private val items: List<PublicacionPizarraRecord>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                        PublicacionPizarraCard(items[index])
    }
}
