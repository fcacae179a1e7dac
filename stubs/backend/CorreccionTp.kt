// Stand-in for the server's TP correction callables: save and publish a correction, its pin audios and the grade it loads into the sheet.
package backend

import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.util.Base64

/**
 * trabajosPracticos/{tpId}/entregas/{alumnoUid}/correcciones/actual holds the correction as the app
 * reads it (revision, entregaVersion, paginas, puntos, notaFinal, publicada, publicarEn,
 * avisarAlumno, cargarEnPlanilla); pin audios are in Storage under correccionesTp/{tpId}/{alumnoUid}/.
 * A sheet row is linked to a student's account by its alumnoUid field.
 */
internal object CorreccionTp {
    private const val MB = 1024 * 1024
    private const val MIN_PROGRAMACION = 2 * 60 * 1000L
    private const val MAX_PROGRAMACION = 365L * 24 * 60 * 60 * 1000

    fun guardarCorreccionTp(p: Pedido): Any? {
        val uid = Calendario.docenteConAcceso(p)
        val tpId = p.texto("tpId")
        val alumnoUid = p.texto("alumnoUid")
        val tp = documento("trabajosPracticos", tpId).leer() ?: throw falla(Code.NOT_FOUND, "El trabajo práctico ya no existe.")
        if (tp["ownerUid"] != uid) throw falla(Code.PERMISSION_DENIED, "Solo el docente del trabajo puede corregirlo.")
        val entrega = documento("trabajosPracticos", tpId, "entregas", alumnoUid).leer()
            ?: throw falla(Code.NOT_FOUND, "La entrega ya no existe.")
        val pedido = p.datos["correccion"].comoMapa()
        val ref = documento("trabajosPracticos", tpId, "entregas", alumnoUid, "correcciones", "actual")
        val anterior = ref.leer()
        val revision = (anterior?.get("revision") as? Number)?.toLong() ?: 0L
        if ((pedido["revision"] as? Number)?.toLong() != revision) {
            throw falla(Code.FAILED_PRECONDITION, "La corrección cambió desde otra sesión. Cerrala y volvé a abrirla.")
        }
        if (pedido["entregaVersion"] != entrega["storagePath"]) {
            throw falla(Code.FAILED_PRECONDITION, "El alumno cambió su entrega. Volvé a abrirla para corregir la nueva.")
        }
        val paginas = pedido["paginas"].comoMapas()
        val archivos = (entrega["archivos"] as? List<*>).orEmpty().map { it.comoMapa()["storagePath"] }
        if (paginas.size != archivos.size || paginas.map { it["id"] }.toSet() != archivos.toSet()) {
            throw falla(Code.FAILED_PRECONDITION, "Las páginas de la corrección ya no coinciden con la entrega.")
        }
        val trazos = paginas.flatMap { (it["trazos"] as? List<*>).orEmpty() }.map { it.comoMapa() }
        val muestras = trazos.map { (it["puntos"] as? List<*>).orEmpty().size / 3 }
        val pines = paginas.flatMap { (it["pines"] as? List<*>).orEmpty() }.mapNotNull { it.comoMapa()["id"] as? String }
        val puntos = pedido["puntos"].comoMapas()
        val notaFinal = (pedido["notaFinal"] as? Number)?.toDouble()
        if (trazos.size > 480 || muestras.any { it > 3_000 } || muestras.sum() > 24_000 || pines.size > 20 ||
            puntos.size > 20 || (puntos.map { it["nota"] } + notaFinal).any { it != null && (it as? Number)?.toDouble()?.let { n -> n in 0.0..10.0 } != true }
        ) {
            throw falla(Code.INVALID_ARGUMENT, "La corrección supera los límites permitidos.")
        }
        val audios = p.datos["audios"].comoMapas().associate { a ->
            val bytes = runCatching { Base64.getDecoder().decode(a["archivoBase64"] as? String ?: "") }.getOrNull()
            val id = a["id"] as? String
            if (id !in pines || bytes == null || bytes.size !in 1..3 * MB) throw falla(Code.INVALID_ARGUMENT, "Un audio no es válido.")
            id!! to bytes
        }
        if (audios.values.sumOf { it.size } > 8 * MB) throw falla(Code.INVALID_ARGUMENT, "Los audios pueden pesar hasta 8 MB en total.")
        val carpeta = "correccionesTp/$tpId/$alumnoUid/"
        val storage = FirebaseStorage.getInstance()
        if (pines.any { it !in audios && storage.bytesAt("$carpeta$it") == null }) {
            throw falla(Code.INVALID_ARGUMENT, "Cada pin necesita su nota de audio.")
        }

        val publicacion = p.datos["publicacion"].comoMapa()
        val ahora = System.currentTimeMillis()
        val publicarEn = (publicacion["publicarEn"] as? Number)?.toLong()
        if (publicarEn != null && publicarEn - ahora !in MIN_PROGRAMACION..MAX_PROGRAMACION) {
            throw falla(Code.INVALID_ARGUMENT, "Elegí una fecha y hora futura, dentro del próximo año.")
        }
        val avisar = publicacion["avisar"] != false
        val cargarNota = publicacion["cargarNota"] != false
        val planilla = if (cargarNota) cargarEnPlanilla(uid, tpId, tp, alumnoUid, notaFinal) else null

        audios.forEach { (id, bytes) ->
            storage.reference.child("$carpeta$id").putBytes(bytes, StorageMetadata.Builder().setContentType("audio/mp4").build())
        }
        storage.blobs.keys.filter { it.startsWith(carpeta) && it.removePrefix(carpeta) !in pines }.forEach { storage.blobs.remove(it) }
        val guardada = pedido + mapOf(
            "revision" to revision + 1,
            "publicada" to (publicarEn == null),
            "avisarAlumno" to avisar,
            "cargarEnPlanilla" to cargarNota,
        )
        ref.escribir(guardada + mapOf("publicarEn" to marca(publicarEn ?: ahora), "actualizadoEn" to marca(ahora)))
        val aviso = when {
            !avisar -> null
            publicarEn != null -> "programado"
            else -> {
                documento("usuarios", alumnoUid).collection("notificaciones").document().set(
                    mapOf(
                        "tipo" to "aviso",
                        "titulo" to "Corrección de ${tp["titulo"] ?: "tu trabajo práctico"}",
                        "mensaje" to "Tu docente compartió la corrección de tu entrega.",
                        "leida" to false,
                        "createdAt" to iso(ahora),
                    ),
                ).result
                "enviado"
            }
        }
        return mapOf(
            "correccion" to guardada + ("publicarEn" to (publicarEn ?: ahora)),
            "programada" to (publicarEn != null),
            "planilla" to planilla,
            "aviso" to aviso,
        )
    }

    /** The teacher or the student of the submission hears a pin's audio. */
    fun obtenerAudioCorreccionTp(p: Pedido): Any? {
        val uid = p.autenticado()
        val tpId = p.texto("tpId")
        val alumnoUid = p.texto("alumnoUid")
        val tp = documento("trabajosPracticos", tpId).leer() ?: throw falla(Code.NOT_FOUND, "El trabajo práctico ya no existe.")
        val correccion = documento("trabajosPracticos", tpId, "entregas", alumnoUid, "correcciones", "actual").leer()
        val visible = correccion != null && (correccion["publicada"] == true ||
            (correccion["publicarEn"].enMillis() ?: Long.MAX_VALUE) <= System.currentTimeMillis())
        if (uid != tp["ownerUid"] && !(uid == alumnoUid && visible)) {
            throw falla(Code.PERMISSION_DENIED, "No podés escuchar este audio.")
        }
        val bytes = FirebaseStorage.getInstance().bytesAt("correccionesTp/$tpId/$alumnoUid/${p.texto("pinId")}")
            ?: throw falla(Code.NOT_FOUND, "El audio ya no está disponible.")
        return mapOf("archivoBase64" to Base64.getEncoder().encodeToString(bytes))
    }

    /**
     * Writes the final grade as evaluativo "tp-{tpId}" into the teacher's sheet rows linked to the
     * student in the TP's course and subject; the answer is the sheet part of the reply.
     */
    private fun cargarEnPlanilla(uid: String, tpId: String, tp: Map<String, Any?>, alumnoUid: String, nota: Double?): Map<String, Any?> {
        val evaluativoId = "tp-$tpId"
        val titulo = tp["titulo"] as? String ?: "Trabajo práctico"
        val base = mapOf("nota" to nota, "titulo" to titulo, "evaluativoId" to evaluativoId)
        if (nota == null) return base + mapOf("estado" to "sin-nota", "periodo" to "")
        if (Math.round(nota * 100) / 100.0 < 1.0) return base + mapOf("estado" to "fuera-de-escala", "periodo" to "")
        val filas = documento("usuarios", uid).collection("alumnos")
            .whereEqualTo("alumnoUid", alumnoUid).get().result.documents.filter { d ->
                listOf("institucion", "turno", "division").all { igual(d.getString(it), tp[it]) } &&
                    igual(d.getString("materia"), tp["asignatura"])
            }
        if (filas.isEmpty()) return base + mapOf("estado" to "sin-fila", "periodo" to "")
        val fecha = Calendario.hoyArgentina()
        var periodo = ""
        val registros = filas.map { d ->
            val evaluaciones = d.get("evaluaciones").comoMapa()
            periodo = (evaluaciones[evaluativoId].comoMapa()["periodo"] as? String).orEmpty()
            val evaluacion = mapOf("titulo" to titulo, "fecha" to fecha, "periodo" to periodo, "nota" to nota, "origenCorreccionTp" to tpId)
            d.reference.update(mapOf("evaluaciones" to evaluaciones + (evaluativoId to evaluacion))).result
            mapOf("registroId" to d.id, "espacioId" to null, "evaluacion" to evaluacion)
        }
        return base + mapOf("estado" to "cargada", "periodo" to periodo, "registros" to registros)
    }
}
