/*
 * Adapts a key function of index and item to an index-only lookup by reading items[index].
 */
package com.valdaro.xq.ui.main

internal class EditorItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
