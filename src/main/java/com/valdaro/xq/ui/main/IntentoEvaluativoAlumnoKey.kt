/*
 * Turns a key function that takes an index and a question into a lookup by index alone, reading
 * the question from items.
 */
package com.valdaro.xq.ui.main

class IntentoEvaluativoAlumnoKey(
    val key: (index: Int, PreguntaMultiple) -> Any,
    val items: List<PreguntaMultiple>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
