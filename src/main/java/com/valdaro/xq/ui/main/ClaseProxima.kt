/*
 * Immutable value; every field is required except lugar and enlace, which default to null, and
 * modalidad has no default here.
 */
package com.valdaro.xq.ui.main

data class ClaseProxima(
    val fecha: String,
    val horarioId: String,
    val asignatura: String,
    val horaInicio: String,
    val horaFin: String,
    val modalidad: String,
    val lugar: String? = null,
    val enlace: String? = null
)
