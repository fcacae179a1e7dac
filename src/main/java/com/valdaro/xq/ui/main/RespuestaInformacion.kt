/*
 * Wraps a nullable InformacionPizarra with a pausada flag that defaults to false.
 */
package com.valdaro.xq.ui.main

data class RespuestaInformacion(
    val informacion: InformacionPizarra?,
    val pausada: Boolean = false,
)
