/*
 * Gives every list item a null content type; an out-of-range index throws.
 */
package com.valdaro.xq.ui.main

class EvaluativosItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = when (items[index]) { else -> null }
}
