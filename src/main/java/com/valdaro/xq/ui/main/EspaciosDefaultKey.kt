/*
 * Key function that ignores its item and always returns null.
 */
package com.valdaro.xq.ui.main

object EspaciosDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
