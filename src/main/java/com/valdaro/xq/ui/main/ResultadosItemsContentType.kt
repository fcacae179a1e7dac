/*
 * Gives every index a null content type, though an index outside items still throws.
 */
package com.valdaro.xq.ui.main

private class ResultadosItemsContentType(
    private val items: List<ResultadoMultiple>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
