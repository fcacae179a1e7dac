/*
 * Adapts a per-institution span lambda, which needs the span scope as receiver, into an
 * index-and-scope function for lazy grids.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.valdaro.xq.data.InstitucionRecord

class InstitucionesSpan(
    private val span: LazyGridItemSpanScope.(item: InstitucionRecord) -> GridItemSpan,
    private val items: List<InstitucionRecord>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        with(scope) { span(items[index]) }
}
