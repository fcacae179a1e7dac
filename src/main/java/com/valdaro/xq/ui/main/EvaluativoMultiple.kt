/*
 * Immutable value where every property has a default, so a no-argument call builds a complete
 * instance.
 */
package com.valdaro.xq.ui.main

import java.util.UUID

/**
 * When no id is passed, each construction draws a fresh random UUID string, and preguntas starts
 * with one default PreguntaMultiple.
 */
data class EvaluativoMultiple(
    val id: String = UUID.randomUUID().toString(),
    val titulo: String = "",
    val asignatura: String = "",
    val duracionMinutos: Int = 30,
    val estado: String = "borrador",
    val revision: Int = 0,
    val cantidadPreguntas: Int = 0,
    val preguntas: List<PreguntaMultiple> = listOf(PreguntaMultiple()),
    val intento: IntentoMultiple? = null,
    val habilitarEn: Long? = null,
    val mostrarNotaAlEntregar: Boolean = true,
    val notasPublicadasEn: Long? = null
)
