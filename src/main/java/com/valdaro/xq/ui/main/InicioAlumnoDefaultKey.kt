/*
 * Key function that yields null for every item, whatever its value.
 */
package com.valdaro.xq.ui.main

object InicioAlumnoDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
