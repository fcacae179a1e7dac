/*
 * Holds one attempt at a multiple-choice exercise and derives display values from its state
 * string: whether it is running, a readable label and a grade.
 */
package com.valdaro.xq.ui.main

data class IntentoMultiple(
    val estado: String,
    val venceEn: Long,
    val aciertos: Int?,
    val total: Int?,
    val respuestas: Map<String, Int>,
    val nota: Double?,
    val puntosObtenidos: Double?,
    val puntosTotales: Double?,
    val numeroIntento: Int = 1,
    val reintentoHabilitado: Boolean = false,
) {
    val enCurso: Boolean get() = estado == "en-curso"

    // Without an explicit grade, derive one on a 0-10 scale from the hit ratio.
    val notaVisible: Double? get() = nota ?: run {
        val aciertosActuales = aciertos ?: return null
        // A null or zero total yields null rather than dividing by zero; for example, 7 hits of 8
        // gives 8.75.
        val totalActual = total?.takeIf { it > 0 } ?: return null
        aciertosActuales.toDouble() * 10.0 / totalActual.toDouble()
    }
    /**
     * Unrecognised states show their raw string.
     */
    val etiqueta: String
        get() = when (estado) {
            "en-curso" -> "En curso"
            "vencido" -> "Tiempo agotado"
            "entregado" -> "Entregado"
            else -> estado
        }
}
