/*
 * A function object that ignores its argument and always returns null.
 */
package com.valdaro.xq.ui.main

private object PizarraPublicacionesNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
