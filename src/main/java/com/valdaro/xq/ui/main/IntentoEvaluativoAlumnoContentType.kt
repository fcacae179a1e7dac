/*
 * Returns null as every question's content type, after checking the index against items.
 */
package com.valdaro.xq.ui.main

class IntentoEvaluativoAlumnoContentType(
    val items: List<PreguntaMultiple>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
