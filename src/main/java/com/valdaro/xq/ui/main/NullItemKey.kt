/*
 * Key function that returns null for every item, whatever it is.
 */
package com.valdaro.xq.ui.main

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
