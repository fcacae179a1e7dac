/*
 * Adapts a per-space content-type lambda into an index-based lookup over a fixed list.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.EspacioInfo

class EspaciosContentType(
    private val contentType: (item: EspacioInfo) -> Any?,
    private val items: List<EspacioInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
