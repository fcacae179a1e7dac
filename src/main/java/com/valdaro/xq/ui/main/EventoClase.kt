/*
 * Immutable class event: title, millisecond span, rule, optional place, details.
 */
package com.valdaro.xq.ui.main

data class EventoClase(
    val titulo: String,
    val inicioMillis: Long,
    val finMillis: Long,
    val regla: String,
    val lugar: String?,
    val detalle: String,
)
