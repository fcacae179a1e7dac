package com.valdaro.xq.data

/** Turno en el contrato de compartir. */
data class TurnoRecord(
    val id: String,
    val nombre: String,
    val institucion: String = "",
    val espacioId: String? = null,
)
