/*
 * A scheduled message: title, body, publish time in milliseconds and an optional error.
 */
package com.valdaro.xq.ui.main

data class MensajeProgramadoRecord(
    val id: String,
    val titulo: String,
    val cuerpo: String,
    val publicarEnMillis: Long,
    val error: String? = null
)
