package com.valdaro.xq.ui.main

/**
 * Adapts an (index, item) key function to the index-only form the lazy list calls.
 */
class IntentoEvaluativoAlumnoKey(
    val key: (index: Int, PreguntaMultiple) -> Any,
    val items: List<PreguntaMultiple>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
