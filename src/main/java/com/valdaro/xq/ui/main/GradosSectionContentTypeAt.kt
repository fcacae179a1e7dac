package com.valdaro.xq.ui.main

// Resolves the lazy-list content type of the item at the given position.
class GradosSectionContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws. The content-type function receives the item, not its index.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
