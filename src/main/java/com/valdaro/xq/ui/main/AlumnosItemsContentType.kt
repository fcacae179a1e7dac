/*
 * Adapts a per-item content-type function into a lookup by position in items.
 */
package com.valdaro.xq.ui.main

class AlumnosItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
