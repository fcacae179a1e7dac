package com.valdaro.xq.ui.main

/** Maps a list index to the key of the item at that index. */
class AsistenciaItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items; key receives the raw item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
