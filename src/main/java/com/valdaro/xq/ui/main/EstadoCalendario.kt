/*
 * Holds calendar screen state for one selected day and course.
 */
package com.valdaro.xq.ui.main

data class EstadoCalendario(
    val dia: String,
    val curso: CursoDestinoOption? = null,
    val datos: DatosCalendario? = null,
    val cargando: Boolean = false,
    val error: String? = null,
    val guardando: Boolean = false,
    val verClases: Boolean = true
) {
    /**
     * Takes the first seven characters of dia, or the whole string if it is shorter.
     */
    val mes: String
        get() = dia.take(7)
}
