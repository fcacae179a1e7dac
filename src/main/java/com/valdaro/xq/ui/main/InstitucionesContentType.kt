/*
 * Wraps a per-institution content-type lambda so a lazy grid can query it by index.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.InstitucionRecord

class InstitucionesContentType(
    private val contentType: (item: InstitucionRecord) -> Any?,
    private val items: List<InstitucionRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
