/*
 * Holds a mode string and an amount counted in centavos as a Long.
 */
package com.valdaro.xq.ui.main

data class DevolucionSugerida(val modo: String, val centavos: Long)
