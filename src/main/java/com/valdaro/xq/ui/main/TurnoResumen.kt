/*
 * Pairs a name with its list of grados, compared by value.
 */
package com.valdaro.xq.ui.main

data class TurnoResumen(
    val nombre: String,
    val grados: List<String>
)
