/*
 * Converts a per-space span lambda into the index-and-scope span function a lazy grid expects.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.valdaro.xq.data.EspacioInfo

class EspaciosSpan(
    private val span: LazyGridItemSpanScope.(item: EspacioInfo) -> GridItemSpan,
    private val items: List<EspacioInfo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs the lambda with the grid's span scope as receiver, for the item at index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        with(scope) { span(items[index]) }
}
