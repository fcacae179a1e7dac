/*
 * Holds information-screen state: loaded content, load, pause and save flags, error message and
 * subscription link.
 */
package com.valdaro.xq.ui.main

data class EstadoInformacion(
    val curso: CursoDestinoOption? = null,
    val informacion: InformacionPizarra? = null,
    val cargada: Boolean = false,
    val pausada: Boolean = false,
    val cargando: Boolean = false,
    val error: String? = null,
    val guardando: Boolean = false,
    val enlace: EnlaceSuscripcion? = null
)
