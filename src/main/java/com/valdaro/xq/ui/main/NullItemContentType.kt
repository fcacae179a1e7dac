/*
 * Content-type function that ignores its item and always returns null.
 */
package com.valdaro.xq.ui.main

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
