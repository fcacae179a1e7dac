/*
 * Maps a list index to the key computed for that item.
 */
package com.valdaro.xq.ui.main

private class KeyItems14(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
