package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * canPublish is fixed per instance, so a change in permission needs a new instance.
 */
private class PizarraPublicacionItemContent(
    private val items: List<PublicacionPizarraRecord>,
    private val canPublish: Boolean,
    private val onDelete: (PublicacionPizarraRecord) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val pub = items[index]
        // Only own posts can be deleted, and only when publishing is allowed.
        PublicacionPizarraCard(
            pub,
            if (canPublish && pub.propia) { _: String -> onDelete(pub) } else null,
        )
    }
}
