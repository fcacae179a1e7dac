package com.valdaro.xq.ui.main

// Resolves the lazy-list key of the item at the given position.
class GradosSectionKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws. The key function receives the item, not its index.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
