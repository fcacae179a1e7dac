/*
 * Immutable value; only horaFin is required, modalidad defaults to "presencial" and the other
 * fields default to null.
 */
package com.valdaro.xq.ui.main

data class ClaseCalendario(
    val horaFin: String,
    val modalidad: String = "presencial",
    val lugar: String? = null,
    val enlace: String? = null,
    val pizarraId: String? = null
)
