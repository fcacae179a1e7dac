/*
 * Models a correction of a practical-work submission (pages with pen strokes and pins, graded
 * items, a final grade and publication options), validates it, and moves it to and from plain maps
 * for Firestore and callable Cloud Functions. Loading reads one Firestore document, parses it with
 * parseCorreccionTp, and falls back to correccionInicialTp when the document is missing,
 * unreadable for a student, or made for another submission version. Editing methods return copies
 * instead of mutating. Saving sends paraGuardar, publicacionParaGuardar and base64 audio to a
 * function, and the reply is parsed by parseGuardadoCorreccionTp and summarized by
 * resumenGuardadoCorreccionTp.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import android.util.Base64
import com.valdaro.xq.data.parseEvaluaciones
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.functions.functions
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Immutable snapshot; a revision of 0 means never saved (see correccionInicialTp and
 * estadoPublicacionTp), and entregaVersion holds the submission's storagePath so a correction for
 * another version can be detected on load.
 */
data class CorreccionTp(
    val revision: Long,
    val entregaVersion: String,
    val paginas: List<PaginaTp>,
    val puntos: List<PuntoTp> = emptyList(),
    /** Nota final del TP tal como se tipeó (texto de entrada). */
    val notaFinal: String = "",
    val publicarEnGuardado: Long? = null,
    /** Si la corrección ya se publicó. */
    val publicada: Boolean = true,
    val publicacion: PublicacionCorreccionTp = PublicacionCorreccionTp(),
) {
    /**
     * Only pages whose id matches are replaced; with no match the copy equals the original.
     */
    fun cambiarPagina(id: String, cambiar: (PaginaTp) -> PaginaTp): CorreccionTp =
        copy(paginas = paginas.map { if (it.id == id) cambiar(it) else it })

    /**
     * The destination index counts positions after the removal, so with [A, B, C] moving 0 to 2
     * gives [B, C, A]; an index out of range throws IndexOutOfBoundsException.
     */
    fun moverPagina(origen: Int, destino: Int): CorreccionTp {
        val lista = paginas.toMutableList()
        lista.add(destino, lista.removeAt(origen))
        return copy(paginas = lista)
    }

    /** Error legible de las notas, o null si están OK. */
    fun validarNotas(): String? {
        // Checks run in order and only the first failure is returned; a blank final grade passes
        // because notaTpValida accepts blank text.
        if (!notaTpValida(notaFinal)) return "Ingresá una nota final entre 0 y 10."
        if (puntos.any { it.titulo.isBlank() }) return "Completá el nombre de todos los puntos."
        if (puntos.any { !notaTpValida(it.nota) }) return "Las notas por punto deben estar entre 0 y 10."
        return null
    }

    /** Mapa a persistir: páginas (trazos con puntos planos x, y, presión, y
     *  pines), puntos con su nota y la nota final. */
    fun paraGuardar(): Map<String, Any?> = mapOf(
        "revision" to revision,
        "entregaVersion" to entregaVersion,
        "paginas" to paginas.map { p ->
            mapOf(
                "id" to p.id,
                "trazos" to p.trazos.map { t ->
                    mapOf(
                        "color" to t.color.valor,
                        "puntos" to t.puntos.flatMap { listOf(it.x, it.y, it.presion) },
                    )
                },
                "pines" to p.pines.map {
                    // Pins are saved as id plus coordinates only.
                    mapOf("id" to it.id, "x" to it.x, "y" to it.y)
                },
            )
        },
        "puntos" to puntos.map {
            // Blank or unparsable grades are saved as null, and "7,5" becomes 7.5.
            mapOf("titulo" to it.titulo.trim(), "nota" to parseNotaTp(it.nota))
        },
        "notaFinal" to parseNotaTp(notaFinal),
    )

    /**
     * Returns null when publishing is allowed, otherwise a message for the user.
     */
    fun validarPublicacion(ahora: Long = System.currentTimeMillis()): String? {
        val nota = parseNotaTp(notaFinal)
        val avisarCuando = publicacion.publicarEn
        // The grade is rounded to two decimals first, so 0.996 rounds to 1.0 and passes, while
        // 0.994 becomes 0.99 and is rejected; a missing grade skips this check.
        if (publicacion.cargarNota && nota != null
            && Math.round(nota * 100) / 100.0 < 1.0) {
            return "La planilla usa notas de 1 a 10. Cambiá la nota final o desactivá " +
                "«Cargar la nota final en la planilla»."
        }
        if (publicacion.programar) {
            // The date must fall between 2 minutes and 365 days after ahora, the same window as
            // the two programming constants; with ahora = 0, a date of 60_000 is rejected.
            if (avisarCuando == null
                || avisarCuando < ahora + 2 * 60 * 1000
                || avisarCuando > ahora + 365L * 24 * 60 * 60 * 1000) {
                return "Elegí una fecha y hora futura, dentro del próximo año, " +
                    "para que el alumno vea la corrección."
            }
        }
        return null
    }

    /** Metadatos de publicación: la fecha solo si está programada, el aviso
     *  y si se carga la nota en la planilla. */
    fun publicacionParaGuardar(): Map<String, Any?> {
        // The stored date is sent only when programar is set; otherwise publicarEn goes as null
        // even if a date is held.
        val avisarCuando = publicacion.publicarEn
        return mapOf(
            "publicarEn" to if (publicacion.programar) avisarCuando else null,
            "avisar" to publicacion.avisar,
            "cargarNota" to publicacion.cargarNota,
        )
    }
}

/**
 * 3 MiB; obtenerAudioCorreccionTp rejects a decoded audio that is empty or larger than this.
 */
internal const val LIMITE_BYTES_AUDIO_TP = 3 * 1024 * 1024

internal const val LIMITE_BYTES_AUDIOS_TP = 8 * 1024 * 1024

/**
 * 20 MiB cap on the total bytes cargarImagenEntregaTp will read from one image.
 */
internal const val LIMITE_BYTES_ENTREGA_TP = 20 * 1024 * 1024

internal const val LIMITE_IMAGENES_ENTREGA_TP = 12

internal const val LIMITE_PINES_CORRECCION_TP = 20

internal const val LIMITE_PUNTOS_CORRECCION_TP = 20

internal const val LIMITE_TRAZOS_CORRECCION_TP = 480

internal const val TIPO_AUDIO_TP = "audio/mp4"

internal val TIPOS_IMAGEN_ENTREGA_TP = setOf("image/jpeg", "image/png", "image/webp")

/**
 * Two minutes; programacionVigente treats a date closer than this to now as no longer a future
 * schedule.
 */
internal const val MINIMO_PROGRAMACION_CORRECCION_MS = 2 * 60 * 1000L

internal const val MAXIMO_PROGRAMACION_CORRECCION_MS = 365L * 24 * 60 * 60 * 1000

internal const val LIMITE_MUESTRAS_TRAZO_TP = 3_000

/**
 * Cases are checked in order: never saved first, then already published (with or without a date),
 * then scheduled.
 */
internal fun estadoPublicacionTp(correccion: CorreccionTp, ahora: Long = System.currentTimeMillis()): String {
    val publicarEn = correccion.publicarEnGuardado
    return when {
        correccion.revision == 0L -> "Todavía no la compartiste con el alumno."
        correccion.publicada && publicarEn != null -> "El alumno la ve desde el ${formatFechaHora(publicarEn)}."
        correccion.publicada -> "El alumno ya puede verla."
        // A date at least two minutes ahead is shown as a schedule; a date that is past or closer
        // than that falls to the next case and shows "in a few minutes".
        publicarEn != null && programacionVigente(publicarEn, ahora) ->
            "Programada: el alumno la verá desde el ${formatFechaHora(publicarEn)}."
        publicarEn != null -> "Programada para el ${formatFechaHora(publicarEn)}: " +
            "el alumno la verá en unos minutos."
        else -> "Programada: el alumno la verá en unos minutos."
    }
}

/**
 * Turns the save function's reply into a GuardadoCorreccionTp; the correction part is required,
 * while the sheet part is optional.
 */
internal fun parseGuardadoCorreccionTp(
    respuesta: Map<*, *>?,
    ahora: Long = System.currentTimeMillis(),
): GuardadoCorreccionTp {
    // A null reply or one without a correccion map throws IllegalStateException with this message.
    val correccion = respuesta?.get("correccion") as? Map<*, *>
        ?: error("No se recibió la confirmación de la corrección.")
    val planilla = (respuesta?.get("planilla") as? Map<*, *>)?.let { datos ->
        val evaluativoId = datos["evaluativoId"] as? String ?: ""
        // A sheet block without estado is dropped entirely; a missing evaluativoId becomes an
        // empty string.
        val estado = datos["estado"] as? String ?: return@let null
        PlanillaCorreccionTp(
            estado,
            (datos["nota"] as? Number)?.toDouble(),
            datos["titulo"] as? String ?: "",
            datos["periodo"] as? String ?: "",
            evaluativoId,
            datos["registros"].leerLista { fila ->
                val registroId = (fila["registroId"] as? String)?.takeIf { it.isNotBlank() }
                    ?: return@leerLista null
                // Each row's evaluation is parsed through parseEvaluaciones under the evaluativoId
                // key; rows without a non-blank registroId or with an unparsable evaluation are
                // skipped.
                val nota = parseEvaluaciones(mapOf(evaluativoId to fila["evaluacion"]))[evaluativoId]
                    ?: return@leerLista null
                FilaPlanillaTp(registroId, fila["espacioId"] as? String, nota)
            },
        )
    }
    return GuardadoCorreccionTp(
        correccion = parseCorreccionTp(correccion, ahora),
        programada = respuesta?.get("programada") == true,
        planilla = planilla,
        aviso = respuesta?.get("aviso") as? String,
    )
}

/**
 * Resume en una frase el resultado de guardar: publicación, aviso al alumno y carga en la planilla.
 */
internal fun resumenGuardadoCorreccionTp(
    guardado: GuardadoCorreccionTp,
    asignatura: String,
): String {
    // Sentences are collected in order (publication, notice, sheet) and joined with spaces.
    val partes = mutableListOf<String>()
    val publicarEn = guardado.correccion.publicarEnGuardado
    partes += if (guardado.programada && publicarEn != null) {
        "Corrección guardada: el alumno la verá desde el ${formatFechaHora(publicarEn)}."
    } else {
        "Corrección compartida con el alumno."
    }
    // An unknown or missing notice state adds no sentence.
    when (guardado.aviso) {
        "enviado" -> partes += "Se le avisó."
        "programado" -> partes += "Se le avisará en ese momento."
        "pendiente" -> partes += "El aviso le llegará en unos minutos."
    }
    // Yields " de Historia" for "  Historia ", and nothing for a blank subject.
    val destino = asignatura.trim().takeIf { it.isNotEmpty() }?.let { " de $it" }.orEmpty()
    val planilla = guardado.planilla
    when (planilla?.estado) {
        null -> Unit
        "cargada" -> {
            // Non-blank title and period joined with " · ", for example "TP 1 · Primer
            // cuatrimestre".
            val ubicacion = listOf(planilla.titulo, planilla.periodo)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            val notaTexto = planilla.nota?.let { " ${formatearNota(it)}" }.orEmpty()
            partes += "Nota$notaTexto cargada en la planilla$destino" +
                if (ubicacion.isNotEmpty()) " ($ubicacion)" else ""
            // The period goes after the optional parenthesized location, closing the sentence just
            // added.
            partes[partes.lastIndex] += "."
        }
        "sin-nota" ->
            partes += "No se cargó ninguna nota en la planilla porque la corrección no tiene nota final."
        "sin-fila" ->
            partes += "No se cargó la nota: la cuenta del alumno no está vinculada a la planilla$destino. " +
                "Vinculala desde Alumnos y volvé a guardar."
        "fuera-de-escala" -> partes += "No se cargó la nota: la planilla usa notas de 1 a 10."
    }
    return partes.joinToString(" ")
}

/** Acepta coma o punto como separador decimal. */
internal fun parseNotaTp(nota: String): Double? = nota.trim().replace(',', '.').toDoubleOrNull()

/**
 * Blank text counts as valid, meaning "no grade"; text that does not parse is invalid.
 */
internal fun notaTpValida(nota: String): Boolean {
    if (nota.isBlank()) return true
    val valor = parseNotaTp(nota) ?: return false
    // The range is inclusive, so "10" passes and "10,5" fails.
    return valor in 0.0..10.0
}

/**
 * Formats a stored number back to input text: 7.0 gives "7", 7.5 gives "7,5", and anything that is
 * not a number gives "".
 */
private fun notaTpComoTexto(nota: Any?): String =
    (nota as? Number)?.toString()?.removeSuffix(".0")?.replace('.', ',').orEmpty()

/**
 * One page per submitted file, using the file's storagePath as the page id, with revision 0 and no
 * strokes, items or grades.
 */
internal fun correccionInicialTp(entrega: EntregaTpRecord): CorreccionTp =
    CorreccionTp(
        revision = 0,
        entregaVersion = entrega.storagePath,
        paginas = entrega.archivos.map { PaginaTp(it.storagePath) },
    )

/**
 * A value that is not a list gives an empty list; items that are not maps, or for which leer
 * returns null, are dropped.
 */
private fun <T> Any?.leerLista(leer: (Map<*, *>) -> T?): List<T> {
    val lista = this as? List<*> ?: return emptyList()
    return lista.mapNotNull { item -> (item as? Map<*, *>)?.let(leer) }
}

/**
 * Rebuilds a correction from a stored or returned map; malformed pages, strokes, pins and items
 * are skipped, while a missing revision or entregaVersion throws.
 */
internal fun parseCorreccionTp(
    datos: Map<*, *>,
    ahora: Long = System.currentTimeMillis(),
): CorreccionTp {
    // Pages without a string id are dropped, and strokes whose color matches no LapizTp value are
    // dropped.
    val paginas = datos["paginas"].leerLista { pagina ->
        PaginaTp(
            id = pagina["id"] as? String ?: return@leerLista null,
            trazos = pagina["trazos"].leerLista { traza ->
                val lapiz = LapizTp.entries.firstOrNull { it.valor == traza["color"] }
                    ?: return@leerLista null
                // Points are stored flat as x, y, pressure triples; with 7 numbers chunked(3)
                // gives two full samples and a one-element chunk, and that last chunk is discarded
                // because getOrNull yields null.
                TrazoTp(
                    color = lapiz,
                    puntos = (traza["puntos"] as? List<*>).orEmpty()
                        .chunked(3)
                        .mapNotNull { muestra ->
                            MuestraTp(
                                x = (muestra.getOrNull(0) as? Number)?.toFloat() ?: return@mapNotNull null,
                                y = (muestra.getOrNull(1) as? Number)?.toFloat() ?: return@mapNotNull null,
                                presion = (muestra.getOrNull(2) as? Number)?.toFloat()
                                    ?: return@mapNotNull null,
                            )
                        },
                )
            },
            pines = pagina["pines"].leerLista { pin ->
                PinTp(
                    id = pin["id"] as? String ?: return@leerLista null,
                    x = (pin["x"] as? Number)?.toFloat() ?: return@leerLista null,
                    y = (pin["y"] as? Number)?.toFloat() ?: return@leerLista null,
                )
            },
        )
    }
    // Without a numeric revision the whole parse fails.
    val revision = (datos["revision"] as? Number)?.toLong()
        ?: error("No se pudo leer la revisión.")
    // Acepta el Timestamp de Firestore o un valor ya expresado en milisegundos.
    val publicarEn = (datos["publicarEn"] as? Timestamp)?.toDate()?.time
        ?: (datos["publicarEn"] as? Number)?.toLong()
    // Solo un `false` explícito marca la corrección como no publicada; si falta, se la toma como publicada.
    val publicadaPendiente = datos["publicada"] == false
    // Shared means saved at least once and not explicitly marked unpublished.
    val compartida = revision > 0 && !publicadaPendiente
    // A schedule is kept as in force only if it is unpublished, has a date, and that date is still
    // at least two minutes away.
    val programadaVigente = revision > 0 && publicadaPendiente &&
        publicarEn != null && programacionVigente(publicarEn, ahora)
    // The rebuilt publication options carry the date only while the schedule is in force, and the
    // notice flag defaults to true only for a correction not yet shared.
    return CorreccionTp(
        revision = revision,
        entregaVersion = datos["entregaVersion"] as? String
            ?: error("No se pudo leer la versión de la entrega."),
        paginas = paginas,
        puntos = datos["puntos"].leerLista { punto ->
            PuntoTp(
                titulo = punto["titulo"] as? String ?: return@leerLista null,
                nota = notaTpComoTexto(punto["nota"]),
            )
        },
        notaFinal = notaTpComoTexto(datos["notaFinal"]),
        publicarEnGuardado = publicarEn,
        publicada = !publicadaPendiente,
        publicacion = PublicacionCorreccionTp(
            programadaVigente,
            publicarEn?.takeIf { programadaVigente },
            // Si falta, se toma como `true`: solo un `false` explícito desactiva cada opción.
            !compartida && datos["avisarAlumno"] != false,
            datos["cargarEnPlanilla"] != false,
        ),
    )
}

/**
 * Reads trabajosPracticos/{tpId}/entregas/{alumnoUid}/correcciones/actual and returns either the
 * stored correction or a fresh initial one.
 */
internal suspend fun cargarCorreccionTp(
    tpId: String,
    entrega: EntregaTpRecord,
    esAlumno: Boolean = false,
): CorreccionTp {
    val referencia = FirebaseFirestore.getInstance("default").collection("trabajosPracticos").document(tpId)
        .collection("entregas").document(entrega.alumnoUid)
        .collection("correcciones").document("actual")
    val inicial = correccionInicialTp(entrega)
    val documento = try {
        referencia.get().await()
    } catch (e: FirebaseFirestoreException) {
        // Para el alumno, la falta de permiso de lectura se trata como una corrección inexistente.
        if (!esAlumno || e.code != FirebaseFirestoreException.Code.PERMISSION_DENIED) throw e
        return inicial
    }
    // A document that does not exist yields the initial correction.
    val datos = documento.data ?: return inicial
    val correccion = parseCorreccionTp(datos)
    // Una corrección hecha sobre otra versión de la entrega no se usa.
    if (correccion.entregaVersion != entrega.storagePath) return inicial
    val paginasEntrega = inicial.paginas.map { it.id }
    val paginasCorreccion = correccion.paginas.map { it.id }
    // The page ids must be exactly the submission's files, in any order, so reordered pages are
    // accepted; the size check also catches duplicated ids, and a mismatch throws
    // IllegalStateException.
    if (paginasCorreccion.size != paginasEntrega.size || paginasCorreccion.toSet() != paginasEntrega.toSet()) {
        error("Las páginas de la corrección ya no coinciden con la entrega.")
    }
    return correccion
}

internal suspend fun guardarCorreccionTp(
    tpId: String,
    alumnoUid: String,
    correccion: CorreccionTp,
    audiosNuevos: Map<String, ByteArray>,
): GuardadoCorreccionTp {
    // Base64 encoding of possibly large audio runs on the Default dispatcher instead of the
    // caller's thread.
    val audios = withContext(Dispatchers.Default) {
        audiosNuevos.map { (pinId, bytes) ->
            mapOf(
                "id" to pinId,
                "contentType" to TIPO_AUDIO_TP,
                "archivoBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
            )
        }
    }
    // Sends ids, the serialized correction, new audio and publication options to the
    // guardarCorreccionTp callable and waits for its reply.
    val data = Firebase.functions("us-central1")
        .getHttpsCallable("guardarCorreccionTp")
        .call(
            mapOf(
                "tpId" to tpId,
                "alumnoUid" to alumnoUid,
                "correccion" to correccion.paraGuardar(),
                "audios" to audios,
                "publicacion" to correccion.publicacionParaGuardar(),
            ),
        ).await().data as? Map<*, *>
    // A reply that is not a map reaches the parser as null and throws there.
    return parseGuardadoCorreccionTp(data)
}

internal suspend fun obtenerAudioCorreccionTp(
    tpId: String,
    alumnoUid: String,
    pinId: String,
): ByteArray {
    val data = Firebase.functions("us-central1")
        .getHttpsCallable("obtenerAudioCorreccionTp")
        .call(mapOf("tpId" to tpId, "alumnoUid" to alumnoUid, "pinId" to pinId))
        .await()
        .data as? Map<*, *>
    val base64 = data?.get("archivoBase64") as? String
        ?: error("No se pudo abrir el audio.")
    val bytes = withContext(Dispatchers.Default) {
        // A decoded audio that is empty or over 3 MiB fails with IllegalStateException.
        Base64.decode(base64, Base64.DEFAULT).also { check(it.size in 1..LIMITE_BYTES_AUDIO_TP) }
    }
    return bytes
}

internal const val LIMITE_MUESTRAS_CORRECCION_TP = 24_000

// Descarga la imagen solo por HTTPS y con un tope de tamaño total.
internal suspend fun cargarImagenEntregaTp(url: String): Bitmap =
    withContext(Dispatchers.IO) {
        val direccion = URL(url)
        // Any other scheme throws IllegalArgumentException before a connection is opened.
        require(direccion.protocol == "https")
        val conexion = (direccion.openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 10 seconds to connect and 15 seconds between reads.
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        try {
            val bytes = conexion.inputStream.use { entrada ->
                val salida = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val leido = entrada.read(buffer)
                    if (leido == -1) break
                    // The running total is checked before writing, so the buffer never exceeds 20
                    // MiB; a larger body throws IllegalArgumentException partway through.
                    require(salida.size() + leido <= LIMITE_BYTES_ENTREGA_TP)
                    salida.write(buffer, 0, leido)
                }
                salida.toByteArray()
            }
            // A null from decodificarImagen throws IllegalArgumentException.
            requireNotNull(decodificarImagen(bytes, 2400))
        } finally {
            // Runs on success and on any exception, releasing the connection.
            conexion.disconnect()
        }
    }

/**
 * With ahora = 0, a date of 120_000 is in force and 119_999 is not.
 */
private fun programacionVigente(desde: Long, ahora: Long): Boolean =
    desde >= ahora + MINIMO_PROGRAMACION_CORRECCION_MS
