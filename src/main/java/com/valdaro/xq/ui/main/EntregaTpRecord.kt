/*
 * Describes one student's assignment submission: file metadata, storage path, submission time,
 * lateness flag and attached files.
 */
package com.valdaro.xq.ui.main

data class EntregaTpRecord(
    val alumnoUid: String,
    val alumnoNombre: String,
    val fileName: String,
    val sizeBytes: Long,
    val storagePath: String,
    val entregadoAtMillis: Long,
    val tarde: Boolean,
    val archivos: List<ArchivoEntregaTp> = emptyList()
)
