// Stand-in for the server's document and TP callables: storage quota, publication notices, TP submissions and the submitted-file download (HTTP).
package backend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valdaro.xq.BuildConfig
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64

/**
 * documentosAsignaturas/{id} and trabajosPracticos/{id} are written by the app; submissions live in
 * trabajosPracticos/{tpId}/entregas/{alumnoUid} and their bytes in Storage under entregasTp/{alumnoUid}/.
 * A teacher's files are under documentosAsignaturas/{uid}/.
 */
internal object Documentos {
    private const val MB = 1024L * 1024
    private const val MAX_ARCHIVO = 20 * MB
    private const val MAX_FOTOS = 12
    private val TIPOS_FOTO = setOf("image/jpeg", "image/png", "image/webp")

    /** Bytes each plan may keep in Storage. */
    private val LIMITES = mapOf("pago" to 2048 * MB, "alumno" to 100 * MB, "gratuito" to 200 * MB)

    fun obtenerCuotaStorage(p: Pedido): Any? {
        publicarProgramados()
        val cuota = cuota(p.autenticado())
        return mapOf("plan" to cuota.first, "usedBytes" to cuota.second, "limitBytes" to cuota.third)
    }

    /** Marks a published document or TP as announced to its course. */
    fun pedirAvisoPublicacion(p: Pedido): Any? {
        publicarProgramados()
        val uid = p.autenticado()
        val coleccion = when (p.texto("tipo")) {
            "documento" -> "documentosAsignaturas"
            "tp" -> "trabajosPracticos"
            else -> throw falla(Code.INVALID_ARGUMENT, "Tipo de publicación desconocido.")
        }
        val ref = documento(coleccion, p.texto("id"))
        val datos = ref.leer() ?: throw falla(Code.NOT_FOUND, "La publicación ya no existe.")
        if (datos["ownerUid"] != uid) throw falla(Code.PERMISSION_DENIED, "Solo el docente dueño puede avisar.")
        if (!publicado(datos, System.currentTimeMillis())) {
            throw falla(Code.FAILED_PRECONDITION, "Todavía no se publicó.")
        }
        if (datos["notificado"] == true) return mapOf("avisado" to false)
        ref.update(mapOf("notificado" to true, "notificadoEn" to marca(System.currentTimeMillis()))).result
        return mapOf("avisado" to true)
    }

    /** Submits (one file, or photos in `archivos`) or withdraws (`retirar`) the caller's submission. */
    fun gestionarEntregaTp(p: Pedido): Any? {
        publicarProgramados()
        val uid = p.autenticado()
        val tpId = p.texto("tpId")
        val tp = documento("trabajosPracticos", tpId).leer() ?: throw falla(Code.NOT_FOUND, "El trabajo práctico ya no existe.")
        if (!esAlumnoDelCurso(uid, tp)) throw falla(Code.PERMISSION_DENIED, "No formás parte de este curso.")
        val ahora = System.currentTimeMillis()
        if (!publicado(tp, ahora)) throw falla(Code.FAILED_PRECONDITION, "El trabajo práctico todavía no se publicó.")
        if (tp["entregaCerrada"] == true) throw falla(Code.FAILED_PRECONDITION, "La entrega está cerrada.")
        val ref = documento("trabajosPracticos", tpId, "entregas", uid)
        val anterior = ref.leer()
        if (p.datos["retirar"] == true) {
            anterior ?: throw falla(Code.NOT_FOUND, "No tenés una entrega en este trabajo.")
            borrarArchivos(anterior)
            ref.delete().result
            return mapOf("retirada" to true)
        }
        val fotos = tp["entregaConFotos"] == true
        val pedidos = if (fotos) p.datos["archivos"].comoMapas() else listOf(p.datos)
        if (pedidos.isEmpty() || pedidos.size > (if (fotos) MAX_FOTOS else 1)) {
            throw falla(Code.INVALID_ARGUMENT, "Cantidad de archivos inválida.")
        }
        val archivos = pedidos.map { a ->
            val bytes = runCatching { Base64.getDecoder().decode(a["archivoBase64"] as? String ?: "") }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: throw falla(Code.INVALID_ARGUMENT, "Falta el archivo.")
            val tipo = (a["contentType"] as? String)?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            if (fotos && tipo !in TIPOS_FOTO) throw falla(Code.INVALID_ARGUMENT, "Elegí imágenes JPEG, PNG o WebP.")
            Triple((a["fileName"] as? String)?.trim()?.takeIf { it.isNotEmpty() }?.take(260) ?: "archivo", tipo, bytes)
        }
        val total = archivos.sumOf { it.third.size.toLong() }
        if (total > MAX_ARCHIVO) throw falla(Code.INVALID_ARGUMENT, "La entrega puede pesar hasta 20 MB.")
        val (_, usados, limite) = cuota(uid)
        val liberados = archivosDe(anterior).sumOf { (it["sizeBytes"] as? Number)?.toLong() ?: 0L }
        if (usados - liberados + total > limite) {
            throw falla(Code.RESOURCE_EXHAUSTED, "No hay espacio suficiente para tu entrega.")
        }
        anterior?.let(::borrarArchivos)
        val guardados = archivos.mapIndexed { i, (nombre, tipo, bytes) ->
            val path = "entregasTp/$uid/$tpId/${ahora}_${i}_${nombre.replace(Regex("[^a-zA-Z0-9._-]"), "_")}"
            val objeto = FirebaseStorage.getInstance().reference.child(path)
            objeto.putBytes(bytes, StorageMetadata.Builder().setContentType(tipo).build())
            mapOf(
                "fileName" to nombre,
                "contentType" to tipo,
                "sizeBytes" to bytes.size.toLong(),
                "storagePath" to path,
                "downloadUrl" to objeto.downloadUrl.result.toString(),
            )
        }
        val vencimiento = tp["vencimiento"].enMillis() ?: Long.MAX_VALUE
        val entrega = mapOf(
            "alumnoUid" to uid,
            "alumnoNombre" to nombreDe(uid, "Alumno"),
            "fileName" to if (fotos) "${guardados.size} foto(s)" else guardados[0]["fileName"],
            "sizeBytes" to total,
            "storagePath" to guardados[0]["storagePath"],
            "downloadUrl" to guardados[0]["downloadUrl"],
            "entregadoAt" to marca(ahora),
            "tarde" to (ahora > vencimiento),
            "archivos" to guardados,
        )
        ref.escribir(entrega)
        servirArchivos()
        return mapOf("entrega" to entrega + ("entregadoAt" to iso(ahora)))
    }

    /** The documents and TPs of the caller's colleagues in active collaborative spaces, for each space's institution. */
    fun obtenerRecursosColegas(p: Pedido): Any? {
        publicarProgramados()
        val uid = p.autenticado()
        val db = FirebaseFirestore.getInstance("default")
        val colegas = db.collection("espacios").whereArrayContains("miembros", uid).get().result.documents
            .filter { it.getString("estado") == "activo" }
            .flatMap { e -> (e["miembros"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it != uid }.map { it to e.getString("institucion") } }
            .toSet()
        fun de(coleccion: String) = colegas.flatMap { (colega, institucion) ->
            db.collection(coleccion).whereEqualTo("ownerUid", colega).get().result.documents
                .filter { institucion == null || it.getString("institucion") == institucion }
        }.distinctBy { it.id }
        fun comoRespuesta(d: com.google.firebase.firestore.DocumentSnapshot) = d.data.orEmpty().mapValues { (_, v) ->
            v.enMillis()?.takeIf { v !is Number }?.let(::iso) ?: v
        } + ("id" to d.id)
        return mapOf(
            "documentos" to de("documentosAsignaturas").map(::comoRespuesta),
            "trabajosPracticos" to de("trabajosPracticos").map(::comoRespuesta),
        )
    }

    /**
     * The server's scheduled publication: documents and TPs whose publicarEn has come are published
     * and announced. Runs before each of these callables (and may be run by any other that lists them).
     */
    fun publicarProgramados(ahora: Long = System.currentTimeMillis()) {
        val db = FirebaseFirestore.getInstance("default")
        for (coleccion in listOf("documentosAsignaturas", "trabajosPracticos")) {
            db.collection(coleccion).whereEqualTo("publicado", false).get().result.documents
                .filter { (it["publicarEn"].enMillis() ?: Long.MAX_VALUE) <= ahora }
                .forEach { it.reference.update(mapOf("publicado" to true, "notificado" to true, "notificadoEn" to marca(ahora))).result }
        }
    }

    /** (plan, used bytes, limit): the teacher's files, or the student's submissions. */
    private fun cuota(uid: String): Triple<String, Long, Long> {
        val alumno = esAlumno(uid)
        val plan = when {
            alumno -> "alumno"
            Facturacion.plan(uid).pago -> "pago"
            else -> "gratuito"
        }
        val carpeta = if (alumno) "entregasTp/$uid/" else "documentosAsignaturas/$uid/"
        val usados = FirebaseStorage.getInstance().blobs.entries
            .filter { it.key.startsWith(carpeta) }
            .sumOf { it.value.bytes.size.toLong() }
        return Triple(plan, usados, LIMITES.getValue(plan))
    }

    private fun publicado(datos: Map<String, Any?>, ahora: Long) =
        datos["publicado"] == true || (datos["publicarEn"].enMillis() ?: Long.MAX_VALUE) <= ahora

    /** The student follows a board of the TP's teacher for the TP's course. */
    private fun esAlumnoDelCurso(uid: String, tp: Map<String, Any?>): Boolean {
        return documento("usuarios", uid).collection("pizarras")
            .get().result.documents.any { d ->
                d.getString("docenteUid") == tp["ownerUid"] &&
                    igual(d.getString("institucion"), tp["institucion"]) &&
                    igual(d.getString("turno"), tp["turno"]) &&
                    igual(d.getString("division"), tp["division"])
            }
    }

    private fun archivosDe(entrega: Map<String, Any?>?): List<Map<String, Any?>> =
        entrega?.get("archivos").comoMapas()

    private fun borrarArchivos(entrega: Map<String, Any?>) {
        archivosDe(entrega).mapNotNull { it["storagePath"] as? String }.forEach { path ->
            FirebaseStorage.getInstance().blobs.remove(path)
        }
    }

    // ── HTTP: POST {BACKEND_BASE_URL}/obtenerArchivoEntregaTp ───────────

    /**
     * Serves on this machine, at the port of the app's BACKEND_BASE_URL setting, from the first
     * stored submission on (a failed bind is tried again at the next). The caller is the signed-in
     * account, as for the callables.
     */
    private var servidor: HttpServer? = null

    @Synchronized
    private fun servirArchivos() {
        if (servidor != null) return
        servidor = runCatching {
            val base = URI(BuildConfig.BACKEND_BASE_URL)
            val http = HttpServer.create(InetSocketAddress(base.host, base.port), 0)
            http.createContext("${base.path.trimEnd('/')}/obtenerArchivoEntregaTp", ::obtenerArchivoEntregaTp)
            // Started from a daemon thread, so its own thread is a daemon and never keeps a run alive.
            val arranque = Thread { http.start() }
            arranque.isDaemon = true
            arranque.start()
            arranque.join()
            http
        }.getOrNull()
    }

    private fun obtenerArchivoEntregaTp(http: HttpExchange) {
        val (codigo, tipo, cuerpo) = runCatching { archivoPedido(http) }.getOrElse { Triple(500, null, null) }
        tipo?.let { http.responseHeaders.add("Content-Type", it) }
        http.sendResponseHeaders(codigo, cuerpo?.size?.toLong() ?: -1)
        cuerpo?.let { bytes -> http.responseBody.use { it.write(bytes) } }
        http.close()
    }

    private fun archivoPedido(http: HttpExchange): Triple<Int, String?, ByteArray?> {
        if (http.requestMethod != "POST") return Triple(405, null, null)
        val token = http.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.startsWith("id-") }
        val uid = FirebaseAuth.getInstance().currentUser?.uid?.takeIf { token != null } ?: return Triple(401, null, null)
        val pedido = JSONObject(http.requestBody.use { it.readBytes().toString(Charsets.UTF_8) })
        val tpId = pedido.optString("tpId")
        val alumnoUid = pedido.optString("alumnoUid")
        val tp = documento("trabajosPracticos", tpId).leer() ?: return Triple(404, null, null)
        if (uid != alumnoUid && uid != tp["ownerUid"]) return Triple(403, null, null)
        val entrega = documento("trabajosPracticos", tpId, "entregas", alumnoUid).leer()
        val archivo = archivosDe(entrega).firstOrNull { it["storagePath"] == pedido.optString("storagePath") }
            ?: return Triple(404, null, null)
        val bytes = FirebaseStorage.getInstance().bytesAt(archivo["storagePath"] as String) ?: return Triple(404, null, null)
        return Triple(200, archivo["contentType"] as? String, bytes)
    }
}
