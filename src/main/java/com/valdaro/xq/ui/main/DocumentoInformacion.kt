/*
 * Only id and titulo are required; the other fields default to null, empty or zero.
 */
package com.valdaro.xq.ui.main

data class DocumentoInformacion(
    val id: String,
    val titulo: String,
    val asignatura: String? = null,
    val fileName: String = "",
    val sizeBytes: Long = 0L,
    val downloadUrl: String = ""
)
