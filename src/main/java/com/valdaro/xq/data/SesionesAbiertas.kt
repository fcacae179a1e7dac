package com.valdaro.xq.data

/**
 * Resultado de listar las sesiones de la cuenta.
 *  - [maximo]: tope de sesiones abiertas.
 */
data class SesionesAbiertas(
    val sesiones: List<SesionAbierta> = emptyList(),
    val maximo: Int = 6,
    val multisesion: Boolean = false,
    val cerrada: String? = null,
)
