/*
 * Division entry: id and nombre are required, while the remaining fields default to blank or null.
 */
package com.valdaro.xq.data

data class DivisionRecord(
    val id: String,
    val nombre: String,
    val institucion: String = "",
    val turno: String = "",
    val espacioId: String? = null
)
