package com.valdaro.xq.data

/**
 * Una sesión abierta de la cuenta.
 *  - [tipo]: "movil" o "web".
 *  - [actual]: es la sesión de este cliente.
 */
data class SesionAbierta(
    val id: String,
    val tipo: String,
    val nombre: String,
    val desde: String? = null,
    val actual: Boolean = false,
)
