/*
 * Converts a user-picked image into bytes no larger than 768 KiB for a suggestion attachment. The
 * image is opened through the content resolver and read by leerImagenAcotada, then decoded at a
 * side of 2000, 1400 and then 1000. At each size it tries JPEG at qualities 88, 76 and 64, and at
 * the first size only, PNG before that. If the stream cannot be opened or nothing is read, it
 * throws an IllegalArgumentException, and it throws the same exception when the image cannot be
 * decoded or every attempt is too big.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * This is 786432 bytes, and an empty result also counts as a failure.
 */
private const val MAX_BYTES_CAPTURA_SUGERENCIA = 768 * 1024
/**
 * Only this first, largest side gets a lossless PNG attempt.
 */
private const val LADO_CAPTURA_SUGERENCIA = 2000
const val MAX_CAPTURAS_SUGERENCIA = 3

// Primero se intenta PNG al lado máximo; si excede el límite, JPEG con calidad y lado decrecientes.
fun prepararCapturaSugerencia(contexto: Context, uri: Uri): ByteArray = contexto.contentResolver.openInputStream(uri)
    ?.use(InputStream::leerImagenAcotada)
    ?.let { archivo ->
        ByteArrayOutputStream().use { salida ->
            listOf(LADO_CAPTURA_SUGERENCIA, 1400, 1000).forEach { lado ->
                val original = decodificarImagen(archivo, lado)
                    ?: throw IllegalArgumentException("Elegí una imagen válida.")
                // The finally blocks recycle every bitmap on every exit, including early returns
                // and exceptions.
                try {
                    if (lado == LADO_CAPTURA_SUGERENCIA) {
                        // check turns a failed compression into an IllegalStateException rather
                        // than trying a smaller encoding.
                        check(original.compress(Bitmap.CompressFormat.PNG, 100, salida))
                        if (salida.size() in 1..MAX_BYTES_CAPTURA_SUGERENCIA) {
                            // return@use ends the whole search and makes these bytes the result of
                            // the function.
                            return@use salida.toByteArray()
                        }
                    }
                    // JPEG has no alpha channel, so transparent images are first drawn onto white,
                    // which keeps transparent areas white in the output.
                    val comprimir = if (original.hasAlpha()) {
                        Bitmap.createBitmap(
                            original.width,
                            original.height,
                            Bitmap.Config.ARGB_8888
                        ).also { bitmap ->
                            Canvas(bitmap).apply {
                                drawColor(Color.WHITE)
                                drawBitmap(original, 0f, 0f, null)
                            }
                        }
                    } else {
                        original
                    }
                    try {
                        // Each quality starts from a reset stream, so leftover PNG bytes or bytes
                        // from an earlier quality never mix in.
                        listOf(88, 76, 64).forEach { calidad ->
                            salida.reset()
                            check(comprimir.compress(Bitmap.CompressFormat.JPEG, calidad, salida))
                            if (salida.size() in 1..MAX_BYTES_CAPTURA_SUGERENCIA) {
                                return@use salida.toByteArray()
                            }
                        }
                    } finally {
                        // Only the white-backed copy is recycled here, and the original is left to
                        // the outer finally.
                        if (comprimir !== original) comprimir.recycle()
                    }
                } finally {
                    original.recycle()
                }
            }
            // This is reached only after one PNG and nine JPEG attempts have all failed.
            throw IllegalArgumentException("La captura es demasiado grande. Elegí una imagen de menor tamaño.")
        }
    }
    ?: throw IllegalArgumentException("No pudimos abrir la captura.")
