/*
 * Reads a content URI fully into memory along with its MIME type and display name, and rejects
 * unreadable, empty or oversized files with an IllegalArgumentException.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream

private suspend fun leerArchivo(
    context: Context,
    uri: Uri,
    limite: Int,
    mensajeLimite: String
): MainScreenViewModel.ArchivoLeido {
    val resolver = context.contentResolver
    // Falls back to a generic binary type when the resolver reports none.
    val tipo = resolver.getType(uri) ?: "application/octet-stream"
    val nombre = resolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    } ?: "archivo"
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val leido = input.read(buffer)
            if (leido == -1) break
            // Checked before writing, so reading stops at the first chunk that would exceed the
            // limit; e.g. limite 1000, 900 already read, 200 more read, throws.
            if (output.size() + leido > limite) {
                throw IllegalArgumentException(mensajeLimite)
            }
            output.write(buffer, 0, leido)
        }
        output.toByteArray()
    } ?: throw IllegalArgumentException("No se pudo leer el archivo seleccionado.")
    // An empty file is rejected with the same message as an oversized one.
    if (bytes.isEmpty()) {
        throw IllegalArgumentException(mensajeLimite)
    }
    return MainScreenViewModel.ArchivoLeido(nombre, tipo, bytes)
}
