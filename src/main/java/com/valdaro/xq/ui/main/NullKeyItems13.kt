/*
 * Function object that ignores its argument and always returns null.
 */
package com.valdaro.xq.ui.main

private object NullKeyItems13 : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
