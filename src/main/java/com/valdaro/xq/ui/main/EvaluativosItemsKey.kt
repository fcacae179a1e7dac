/*
 * Turns an (index, item) key function into an index-only one by reading items[index].
 */
package com.valdaro.xq.ui.main

private class EvaluativosItemsKey(
    private val key: (index: Int, item: EvaluativoMultiple) -> Any,
    private val items: List<EvaluativoMultiple>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
