/*
 * Immutable value that pairs a turno name with its divisiones list.
 */
package com.valdaro.xq.ui.main

data class ShareTreeTurno(val nombre: String, val divisiones: List<ShareTreeDivision>)
