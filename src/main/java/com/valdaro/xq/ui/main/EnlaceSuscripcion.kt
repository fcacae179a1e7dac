/*
 * Subscription link state: an optional URL plus loading and error flags, defaulting to null and
 * false.
 */
package com.valdaro.xq.ui.main

data class EnlaceSuscripcion(
    val url: String? = null,
    val cargando: Boolean = false,
    val error: Boolean = false,
)
