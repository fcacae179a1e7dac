package com.valdaro.xq.ui.main

/** Clave de cada fila de resultados, calculada a partir del índice y del elemento. */
private class ResultadosItemsKey(
    private val key: (index: Int, item: ResultadoMultiple) -> Any,
    private val items: List<ResultadoMultiple>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
