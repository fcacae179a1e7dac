/*
 * Describes one stored file with its owner, course fields, storage path and download URL; unless
 * given, publicado is true and publicarEnMillis is zero.
 */
package com.valdaro.xq.ui.main

data class DocumentoAsignaturaRecord(
    val id: String,
    val ownerUid: String,
    val docenteNombre: String,
    val institucion: String,
    val turno: String,
    val division: String,
    val asignatura: String,
    val cursoKey: String,
    val titulo: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val storagePath: String,
    val downloadUrl: String,
    val createdAt: String,
    val publicado: Boolean = true,
    val publicarEnMillis: Long = 0L
)
