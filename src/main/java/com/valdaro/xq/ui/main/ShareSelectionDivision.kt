/*
 * One division's name with the asignatura names chosen under it.
 */
package com.valdaro.xq.ui.main

data class ShareSelectionDivision(
    val nombre: String,
    val asignaturas: List<String>,
)
