package com.valdaro.xq.data

/**
 * Estado de un dispositivo móvil activo: equipos en juego + modo multisesión.
 */
data class ActiveMobileDevice(
    val deviceId: String,
    val deviceName: String,
    /** Cuándo se activó el modo mobile, en epoch-millis. */
    val activoDesdeMillis: Long = 0,
    /** Modo multisesión. */
    val multisesion: Boolean = false,
    /** Equipos en juego. */
    val equipos: Set<String> = emptySet(),
    /** Viene de la caché local. */
    val desdeCache: Boolean = false
)
