/*
 * Holds reminder settings, where error() returns null only when minutosAntes lies within 5..4320
 * (72 hours) and returns a message otherwise.
 */
package com.valdaro.xq.ui.main

data class RecordatorioClases(
    val activo: Boolean = false,
    val minutosAntes: Int = 30,
    val alumnos: Boolean = false,
) {
    fun error(): String? = if (minutosAntes in 5..4320) null else "Elegí con cuánta anticipación avisar: entre 5 minutos y 72 horas."
}
