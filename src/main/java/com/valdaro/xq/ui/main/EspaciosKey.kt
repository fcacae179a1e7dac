/*
 * Turns a per-space key lambda into a lookup by grid index over a fixed list.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.EspacioInfo

class EspaciosKey(
    private val key: (item: EspacioInfo) -> Any,
    private val items: List<EspacioInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
