/*
 * Turns a list index into the content type of that item.
 */
package com.valdaro.xq.ui.main

private class ItemContentTypeProvider(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
