/*
 * Turns a picked or downloaded image into a small profile photo, and manages the temporary files
 * used for camera captures. Both prepararImagenPerfil and cargarImagenPerfil read the raw bytes
 * through leerImagenAcotada, which caps them at 24 MiB. They then decode through
 * decodificarImagen, which brings the longest side down to 512 pixels and applies the EXIF
 * orientation. prepararImagenPerfil also compresses the result to JPEG and requires it to be at
 * most MAX_BYTES_FOTO_PERFIL.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

const val MAX_BYTES_FOTO_PERFIL = 1_048_576
private const val LIMITE_ORIGINAL_FOTO = 24 * 1024 * 1024
private const val LADO_FOTO_PERFIL = 512
private const val VIGENCIA_CAPTURA_TEMPORAL_MS = 24L * 60L * 60L * 1_000L

fun archivoParaFotoPerfil(contexto: Context): File {
    val carpeta = File(contexto.cacheDir, "fotos-perfil").also(File::mkdirs)
    val vigenciaMinima = System.currentTimeMillis() - VIGENCIA_CAPTURA_TEMPORAL_MS
    // Captures last modified more than 24 hours ago are deleted before each new temp file is
    // created, so abandoned captures do not accumulate in the cache folder.
    carpeta.listFiles().orEmpty().forEach { archivo ->
        if (archivo.lastModified() < vigenciaMinima) archivo.delete()
    }
    return File.createTempFile("foto-", ".jpg", carpeta)
}

fun uriParaFotoPerfil(contexto: Context, archivo: File): Uri =
    FileProvider.getUriForFile(contexto, "${contexto.packageName}.foto-perfil", archivo)

fun prepararImagenPerfil(contexto: Context, uri: Uri): ByteArray {
    val original =
        contexto.contentResolver.openInputStream(uri)
            ?.use(InputStream::leerImagenAcotada)
            ?: throw IllegalArgumentException("No se pudo abrir la imagen.")
    val bitmap = decodificarImagenPerfil(original)
        ?: throw IllegalArgumentException("Elegí una imagen válida.")
    return try {
        ByteArrayOutputStream().use { salida ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 86, salida)) {
                throw IllegalStateException("No se pudo preparar la imagen.")
            }
            salida.toByteArray().also {
                // check throws IllegalStateException when the JPEG is empty or larger than 1 MiB;
                // the quality of 86 is not lowered to retry.
                check(it.size in 1..MAX_BYTES_FOTO_PERFIL)
            }
        }
    } finally {
        // Recycling in finally frees the pixel memory whether compression succeeds or throws.
        bitmap.recycle()
    }
}

fun cargarImagenPerfil(url: String): Bitmap? {
    val conexionUrl = URL(url)
    // A non-https URL yields null before any connection is opened.
    if (conexionUrl.protocol != "https") return null
    val conexion = conexionUrl.openConnection() as HttpURLConnection
    return try {
        conexion.connectTimeout = 6_000
        conexion.readTimeout = 6_000
        conexion.inputStream.use { decodificarImagenPerfil(it.leerImagenAcotada()) }
    } finally {
        conexion.disconnect()
    }
}

fun InputStream.leerImagenAcotada(): ByteArray =
    ByteArrayOutputStream().let { salida ->
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val leido = read(buffer)
            if (leido == -1) break
            // The limit is checked before writing, so the buffer never grows past it: with 10 KiB
            // short of 24 MiB stored, a 16 KiB read throws.
            if (salida.size() + leido > LIMITE_ORIGINAL_FOTO) {
                throw IllegalArgumentException("La imagen es demasiado grande.")
            }
            salida.write(buffer, 0, leido)
        }
        salida.toByteArray()
    }

fun decodificarImagenPerfil(datos: ByteArray): Bitmap? =
    decodificarImagen(datos, LADO_FOTO_PERFIL)

fun decodificarImagen(datos: ByteArray, ladoMaximo: Int): Bitmap? {
    val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(datos, 0, datos.size, opciones)
    // This pass only reads dimensions; non-positive values mean the bytes are not a decodable
    // image.
    if (opciones.outWidth <= 0 || opciones.outHeight <= 0) return null

    var escalaEntera = 1
    // The sample size doubles while the longest side stays above twice the target: for 4000 px and
    // 512, 4000 and 2000 exceed 1024, so it stops at 4 (about 1000 px).
    while (maxOf(opciones.outWidth, opciones.outHeight) / escalaEntera > ladoMaximo * 2) {
        escalaEntera *= 2
    }
    val decodificacion =
        BitmapFactory.Options().apply { inSampleSize = escalaEntera }
    val decodificada = BitmapFactory.decodeByteArray(datos, 0, datos.size, decodificacion) ?: return null
    // The matrix then finishes the reduction, for example 512/1000 = 0.512; coerceAtMost(1f) keeps
    // small images from being enlarged.
    val escala = (ladoMaximo.toFloat() / maxOf(decodificada.width, decodificada.height)).coerceAtMost(1f)
    val orientacion =
        runCatching {
            // Orientation is read from the original bytes, and any failure falls back to normal.
            ExifInterface(ByteArrayInputStream(datos)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val transformacion = Matrix().apply {
        setScale(escala, escala)
        // Each EXIF orientation maps to the rotation or mirror that shows the photo upright.
        // Transpose and transverse combine a rotation with a horizontal flip.
        when (orientacion) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                postRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                postRotate(270f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
        }
    }
    // createBitmap can return the source itself when nothing changes, so the source is recycled
    // only when a new bitmap was produced.
    return Bitmap.createBitmap(
        decodificada,
        0,
        0,
        decodificada.width,
        decodificada.height,
        transformacion,
        true,
    ).also { procesada -> if (decodificada != procesada) decodificada.recycle() }
}
