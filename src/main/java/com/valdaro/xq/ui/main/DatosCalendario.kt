/*
 * Holds calendar items and a pausadas count, defaulting to empty and zero.
 */
package com.valdaro.xq.ui.main

data class DatosCalendario(
    val elementos: List<ElementoCalendario> = emptyList(),
    val pausadas: Int = 0,
)
