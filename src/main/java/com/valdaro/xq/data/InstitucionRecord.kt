/*
 * Holds an id, nombre, a default nivel and optional espacioId.
 */
package com.valdaro.xq.data

data class InstitucionRecord(
    val id: String,
    val nombre: String,
    val nivel: String = "Secundario - Común",
    val espacioId: String? = null,
)
