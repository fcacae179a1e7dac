/*
 * Calendar entry whose end date defaults to its start date, so a one-day entry needs only desde,
 * with optional work or class details attached.
 */
package com.valdaro.xq.ui.main

data class ElementoCalendario(
    val id: String,
    val titulo: String,
    val tipo: TipoCalendario,
    val desde: String,
    val hasta: String = desde,
    val hora: String? = null,
    val descripcion: String = "",
    val general: Boolean = false,
    val institucion: String = "",
    val turno: String = "",
    val division: String = "",
    val asignatura: String = "",
    val docenteNombre: String = "",
    val propio: Boolean = false,
    val trabajo: TrabajoCalendario? = null,
    val clase: ClaseCalendario? = null,
) {
    /**
     * Computed on each read: general entries have no course, while others get one built from
     * institucion, turno and division, even when those are empty.
     */
    val curso: CursoDestinoOption?
        get() = if (general) null else CursoDestinoOption(institucion, turno, division)
}
