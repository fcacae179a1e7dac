/*
 * Carries two centavo amounts, a day count and several flags, and usado may be null.
 */
package com.valdaro.xq.ui.main

data class DevolvibleInfo(
    val proporcionalCentavos: Long,
    val totalCentavos: Long,
    val diasConsumidos: Int,
    val empezado: Boolean,
    val dentroDeArrepentimiento: Boolean,
    val usado: Boolean?
)
