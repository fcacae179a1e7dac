/*
 * Carries metadata for a stored file, not its contents, as an immutable value.
 */
package com.valdaro.xq.ui.main

data class ArchivoEntregaTp(
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val storagePath: String
)
