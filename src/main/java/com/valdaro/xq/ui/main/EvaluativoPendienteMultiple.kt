/*
 * Pairs an EvaluativoMultiple with a pizarraId and docenteNombre; every property must be supplied.
 */
package com.valdaro.xq.ui.main

data class EvaluativoPendienteMultiple(
    val pizarraId: String,
    val docenteNombre: String,
    val evaluativo: EvaluativoMultiple
)
