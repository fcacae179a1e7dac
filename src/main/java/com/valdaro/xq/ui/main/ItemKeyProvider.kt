/*
 * Turns a list index into the key computed for that item.
 */
package com.valdaro.xq.ui.main

private class ItemKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
