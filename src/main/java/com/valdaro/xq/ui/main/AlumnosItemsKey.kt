/*
 * Turns a per-item key function into a lookup by position in items.
 */
package com.valdaro.xq.ui.main

class AlumnosItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
