/*
 * Ties an id to a course; puedeEscribir defaults to false.
 */
package com.valdaro.xq.ui.main

data class PizarraAlumno(
    val id: String,
    val docenteNombre: String,
    val curso: CursoDestinoOption,
    val docenteUid: String = "",
    val puedeEscribir: Boolean = false,
)
