/*
 * Maps a list index to its content type by applying contentType to items[index].
 */
package com.valdaro.xq.ui.main

internal class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
