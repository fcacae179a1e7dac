/*
 * Maps a lazy-list index to the content type the given function computes for that item.
 */
package com.valdaro.xq.ui.main

private class ContentTypeItems19(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
