/*
 * Bundles session status flags, times and names; every field has a default, so callers set only
 * what applies.
 */
package com.valdaro.xq.data

data class MobileSessionResult(
    val enEspera: Boolean = false,
    val activoDesdeMillis: Long = 0L,
    val serverOffsetMillis: Long = 0L,
    val replaced: Boolean = false,
    val cancelled: Boolean = false,
    val previousDeviceName: String? = null,
    val cerrada: String? = null,
)
