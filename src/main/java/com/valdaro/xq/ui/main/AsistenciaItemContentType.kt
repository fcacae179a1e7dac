package com.valdaro.xq.ui.main

/** Maps a list index to the content type of the item at that index. */
class AsistenciaItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
