/*
 * Pairs a subject name with a list of turnos and a count of cursos.
 */
package com.valdaro.xq.ui.main

data class MateriaResumen(
    val nombre: String,
    val turnos: List<String>,
    val cursos: Int
)
