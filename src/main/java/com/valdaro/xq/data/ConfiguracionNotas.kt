/*
 * Bundles grade settings, where desaprobadas and evaluativosFinal default to null and cierres to
 * an empty list.
 */
package com.valdaro.xq.data

data class ConfiguracionNotas(
    val desaprobadas: RangoNotasDesaprobadas? = null,
    val evaluativosFinal: List<String>? = null,
    val cierres: List<CierreNotasPeriodo> = emptyList()
)
