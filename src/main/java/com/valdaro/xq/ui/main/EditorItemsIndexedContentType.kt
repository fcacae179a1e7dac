/*
 * Supplies the list's content type: it reads items[index], which throws out of range, and returns
 * null for every index.
 */
package com.valdaro.xq.ui.main

internal class EditorItemsIndexedContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
