package com.valdaro.xq.ui.main

/**
 * Key function that returns null for every item, whatever its value.
 */
object AlumnosItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
