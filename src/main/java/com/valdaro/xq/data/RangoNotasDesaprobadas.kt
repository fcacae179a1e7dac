/*
 * Pairs two doubles, desde and hasta; nothing here checks their order.
 */
package com.valdaro.xq.data

data class RangoNotasDesaprobadas(
    val desde: Double,
    val hasta: Double,
)
