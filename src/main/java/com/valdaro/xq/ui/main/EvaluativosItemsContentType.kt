/*
 * Returns null as the content type for every index, after the items[index] lookup.
 */
package com.valdaro.xq.ui.main

private class EvaluativosItemsContentType(
    private val items: List<EvaluativoMultiple>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
