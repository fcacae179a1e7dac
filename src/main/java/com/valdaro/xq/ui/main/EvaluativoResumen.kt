/*
 * Immutable summary with no defaults, where only promedio may be null.
 */
package com.valdaro.xq.ui.main

data class EvaluativoResumen(
    val id: String,
    val titulo: String,
    val fecha: String,
    val periodo: String,
    val calificados: Int,
    val promedio: Double?
)
