/*
 * Returns key applied to the item at the given index.
 */
package com.valdaro.xq.ui.main

internal class ItemKeyByIndexCopy(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
