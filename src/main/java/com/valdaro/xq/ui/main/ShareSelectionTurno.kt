/*
 * A selected turno with the divisions and asignaturas chosen within it.
 */
package com.valdaro.xq.ui.main

data class ShareSelectionTurno(
    val nombre: String,
    val divisiones: List<ShareSelectionDivision>,
)
