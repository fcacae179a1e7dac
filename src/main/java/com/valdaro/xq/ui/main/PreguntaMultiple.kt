/*
 * An immutable value whose defaults give each instance a new random UUID id, two blank options,
 * weight 1.0 and no correcta or respuesta.
 */
package com.valdaro.xq.ui.main

import java.util.UUID

data class PreguntaMultiple(
    val id: String = UUID.randomUUID().toString(),
    val texto: String = "",
    val opciones: List<String> = listOf("", ""),
    val correcta: Int? = null,
    val tieneImagen: Boolean = false,
    val peso: Double = 1.0,
    val respuesta: Int? = null,
    val mezclarOpciones: Boolean = false,
)
