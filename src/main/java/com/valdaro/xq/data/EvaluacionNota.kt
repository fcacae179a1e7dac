/*
 * Immutable value holder pairing text fields with a Double nota; origenCorreccionTp defaults to
 * null.
 */
package com.valdaro.xq.data

data class EvaluacionNota(
    val titulo: String,
    val fecha: String,
    val periodo: String,
    val nota: Double,
    val origenCorreccionTp: String? = null,
)
