/*
 * Turns a lazy-list index into that item's content type through the supplied function.
 */
package com.valdaro.xq.ui.main

private class ContentTypeItems3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
