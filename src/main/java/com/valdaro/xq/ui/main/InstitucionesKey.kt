/*
 * Index-based key lookup that applies the given key lambda to the item at that position.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.InstitucionRecord

class InstitucionesKey(
    private val key: (item: InstitucionRecord) -> Any,
    private val items: List<InstitucionRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
