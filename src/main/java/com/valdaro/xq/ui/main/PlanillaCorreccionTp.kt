/*
 * An immutable value type where nota may be null and evaluativoId and filas default to empty.
 */
package com.valdaro.xq.ui.main

data class PlanillaCorreccionTp(
    val estado: String,
    val nota: Double?,
    val titulo: String,
    val periodo: String,
    val evaluativoId: String = "",
    val filas: List<FilaPlanillaTp> = emptyList(),
)
