/*
 * Turns loosely typed server maps into evaluation, question and attempt models, and turns a
 * question back into a map for saving. Missing or mistyped fields fall back to defaults instead of
 * failing. Only `objeto` throws when its field is absent. `prepararImagenMultiple` reads a picked
 * image, flattens transparency and re-encodes it as JPEG Base64 under a size cap on the IO
 * dispatcher. `decodificarImagenMultiple` turns such a string back into a bitmap.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val MAX_OPCIONES_MULTIPLE = 6
const val MAX_PREGUNTAS_MULTIPLE = 30
const val LEASE_LATIDO_MULTIPLE = 15_000L

val ZONA_EVALUATIVOS_MULTIPLE: TimeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")

/**
 * Defaults when absent: 30 minutes, revision and question count 0. `mostrarNotaAlEntregar` is true
 * unless the field is exactly false, so a missing field shows the grade.
 */
internal fun Map<*, *>.evaluativo(): EvaluativoMultiple = EvaluativoMultiple(
    id = texto("id"),
    titulo = texto("titulo"),
    asignatura = texto("asignatura"),
    duracionMinutos = entero("duracionMinutos") ?: 30,
    estado = texto("estado"),
    revision = entero("revision") ?: 0,
    cantidadPreguntas = entero("cantidadPreguntas") ?: 0,
    preguntas = filas("preguntas").map { it.preguntaMultiple() },
    intento = (this["intento"] as? Map<*, *>)?.intento(),
    habilitarEn = largoONulo("habilitarEn"),
    mostrarNotaAlEntregar = this["mostrarNotaAlEntregar"] != false,
    notasPublicadasEn = largoONulo("notasPublicadasEn")
)

/**
 * Non-string options are dropped. Both flags need a literal true. `peso` defaults to 1.0.
 */
fun Map<*, *>.preguntaMultiple(): PreguntaMultiple = PreguntaMultiple(
    id = texto("id"),
    texto = texto("texto"),
    opciones = (this["opciones"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
    correcta = entero("correcta"),
    tieneImagen = this["tieneImagen"] == true,
    peso = decimal("peso") ?: 1.0,
    respuesta = entero("respuesta"),
    mezclarOpciones = this["mezclarOpciones"] == true
)

internal fun Map<*, *>.intento(): IntentoMultiple = IntentoMultiple(
    estado = texto("estado"),
    venceEn = largo("venceEn"),
    aciertos = entero("aciertos"),
    total = entero("total"),
    respuestas = filas("respuestas").mapNotNull { fila ->
        val opcion = fila.entero("opcion") ?: return@mapNotNull null
        // Entries without a numeric option are skipped. With duplicate question ids, `toMap` keeps
        // the last. A missing id becomes the key "".
        fila.texto("preguntaId") to opcion
    }.toMap(),
    nota = decimal("nota"),
    puntosObtenidos = decimal("puntosObtenidos"),
    puntosTotales = decimal("puntosTotales"),
    numeroIntento = entero("numeroIntento") ?: 1,
    reintentoHabilitado = this["reintentoHabilitado"] == true
)

/**
 * Throws IllegalStateException when the field is absent or not a map.
 */
internal fun Map<*, *>.objeto(campo: String): Map<*, *> =
    this[campo] as? Map<*, *> ?: error("La respuesta del servidor no es válida.")

internal fun Map<*, *>.filas(campo: String): List<Map<*, *>> =
    (this[campo] as? List<*>)?.mapNotNull { it as? Map<*, *> } ?: emptyList()

private fun Map<*, *>.texto(campo: String): String = this[campo] as? String ?: ""

/**
 * Any Number is truncated, so 2.9 gives 2. The string "2" gives null.
 */
private fun Map<*, *>.entero(campo: String): Int? =
    (this[campo] as? Number)?.toInt()

private fun Map<*, *>.decimal(campo: String): Double? =
    (this[campo] as? Number)?.toDouble()

internal fun Map<*, *>.largoONulo(campo: String): Long? =
    (this[campo] as? Number)?.toLong()

internal fun Map<*, *>.largo(campo: String): Long =
    largoONulo(campo) ?: 0L

fun PreguntaMultiple.datosParaGuardar(imagenes: Map<String, String?>): Map<String, Any?> = buildMap {
    put("id", id)
    put("texto", texto)
    put("opciones", opciones)
    put("correcta", correcta)
    put("peso", peso)
    put("mezclarOpciones", mezclarOpciones)
    // The key is written only when the map contains the id. A null value is still written
    // explicitly.
    if (imagenes.containsKey(id)) put("imagenBase64", imagenes[id])
}

suspend fun prepararImagenMultiple(contexto: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // `use` closes the stream. A null stream from the resolver becomes an error.
    val bytes = contexto.contentResolver.openInputStream(uri)?.use { it.leerImagenAcotada() }
        ?: error("No se pudo abrir la imagen.")
    val original = decodificarImagen(bytes, 1_600) ?: error("Elegí una imagen válida.")
    // JPEG has no alpha, so transparent images are drawn over white first. The original is
    // recycled after copying.
    val preparado = if (original.hasAlpha()) {
        Bitmap.createBitmap(original.width, original.height, Bitmap.Config.ARGB_8888).also { fondo ->
            Canvas(fondo).apply {
                drawColor(Color.WHITE)
                drawBitmap(original, 0f, 0f, null)
            }
            original.recycle()
        }
    } else {
        original
    }
    try {
        // Lowers quality step by step until the output is 1 to 524,288 bytes. For example, 600 KB
        // at 90 and 450 KB at 80 returns the 80 result.
        ByteArrayOutputStream().use { salida ->
            for (calidad in listOf(90, 80, 65, 50, 35, 20)) {
                // Clears the previous attempt so sizes are not cumulative.
                salida.reset()
                if (!preparado.compress(Bitmap.CompressFormat.JPEG, calidad, salida)) {
                    error("No se pudo preparar la imagen.")
                }
                if (salida.size() in 1..524_288) {
                    return@use Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP)
                }
            }
            error("La imagen es demasiado grande. Elegí una imagen de menor tamaño.")
        }
    } finally {
        // Recycled on every path, after the Base64 string has been built.
        preparado.recycle()
    }
}

/**
 * Base64.decode throws IllegalArgumentException on malformed input.
 */
suspend fun decodificarImagenMultiple(base64: String): Bitmap? = withContext(Dispatchers.Default) {
    decodificarImagen(Base64.decode(base64, Base64.DEFAULT), 1_600)
}
