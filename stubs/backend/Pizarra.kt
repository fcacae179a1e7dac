// Stand-in for the server's board callables: a teacher's course board, its code and members, and its posts, now or scheduled.
package backend

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.util.UUID

/**
 * pizarras/{pizarraId}: docenteUid, institucion, turno, division, codigo (one board per teacher and course).
 * pizarras/{pizarraId}/miembros/{alumnoUid}: nombre, puedeEscribir; the student's copy is
 * usuarios/{alumnoUid}/pizarras/{pizarraId} (docenteUid, docenteNombre, course, puedeEscribir), which the app watches.
 * mensajes/{id}: pizarraId, docenteUid, docenteNombre, titulo, cuerpo, publicarEn; a post shows once publicarEn has come.
 * A board is paused while its teacher's plan gives no write access: students don't see it and can't be let write.
 */
internal object Pizarra {
    private const val PAGINA = 20
    private const val CODIGO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun obtenerPizarra(p: Pedido): Any? {
        val uid = p.autenticado()
        val (id, pizarra) = pizarraDelPedido(p, uid) ?: return mapOf("publicaciones" to emptyList<Any>(), "pausada" to false)
        val docente = pizarra["docenteUid"] as String
        val esAlumno = docente != uid
        if (esAlumno && pausada(docente)) {
            return mapOf("pausada" to true, "mensaje" to "Esta pizarra está en pausa hasta que tu docente active la suscripción.")
        }
        val ahora = System.currentTimeMillis()
        val cursor = p.datos["cursor"].comoMapa()
        val despues = (cursor["createdAt"] as? String)?.let { it to cursor["id"].toString() }
        val todas = publicaciones(id).filter { (_, m) -> (m["publicarEn"].enMillis() ?: 0L) <= ahora }
            .map { (mid, m) -> Triple(iso(m["publicarEn"].enMillis() ?: 0L), mid, m) }
            .sortedWith(compareByDescending<Triple<String, String, Map<String, Any?>>> { it.first }.thenByDescending { it.second })
            .filter { despues == null || it.first < despues.first || (it.first == despues.first && it.second < despues.second) }
        val pagina = todas.take(PAGINA)
        val respuesta = mutableMapOf<String, Any?>(
            "pausada" to false,
            "publicaciones" to pagina.map { (fecha, mid, m) ->
                mapOf(
                    "id" to mid, "docenteNombre" to m["docenteNombre"], "titulo" to m["titulo"], "cuerpo" to m["cuerpo"],
                    "createdAt" to fecha, "asignatura" to m["asignatura"], "propia" to (m["docenteUid"] == uid),
                )
            },
            "siguienteCursor" to pagina.lastOrNull()?.takeIf { todas.size > PAGINA }?.let { mapOf("createdAt" to it.first, "id" to it.second) },
        )
        if (esAlumno) respuesta += recursos(pizarra, ahora)
        return respuesta
    }

    fun publicarMensajeCurso(p: Pedido): Any? {
        val uid = docente(p)
        if (!Facturacion.plan(uid).accesoEscritura) {
            throw falla(Code.FAILED_PRECONDITION, "Tu período de prueba terminó: activá la suscripción para publicar en la pizarra.")
        }
        val titulo = p.texto("titulo")
        val cuerpo = p.texto("cuerpo")
        if (titulo.length > 150 || cuerpo.length > 2000) throw falla(Code.INVALID_ARGUMENT, "El título admite 150 caracteres y el mensaje 2000.")
        val ahora = System.currentTimeMillis()
        val programada = p.datos["publicarEn"].enMillis()
        if (programada != null && programada <= ahora) throw falla(Code.INVALID_ARGUMENT, "La fecha de publicación programada debe ser futura.")
        val hechos = mutableListOf<Map<String, Any?>>()
        val errores = mutableListOf<Map<String, Any?>>()
        (p.datos["cursos"] as? List<*>).orEmpty().forEach { c ->
            val curso = c.comoMapa()
            val partes = listOf("institucion", "turno", "division").map { (curso[it] as? String)?.trim().orEmpty() }
            if (partes.any { it.isEmpty() }) {
                errores += mapOf("curso" to curso, "error" to "Falta la institución, el turno o la división del curso.")
                return@forEach
            }
            val pizarraId = pizarraDelDocente(uid, partes[0], partes[1], partes[2], crear = true)!!.first
            val ref = FirebaseFirestore.getInstance("default").collection("mensajes").document()
            ref.escribir(
                mapOf(
                    "pizarraId" to pizarraId, "docenteUid" to uid, "docenteNombre" to nombreDe(uid),
                    "titulo" to titulo, "cuerpo" to cuerpo, "creadoEn" to marca(ahora), "publicarEn" to marca(programada ?: ahora),
                ),
            )
            hechos += mapOf("pizarraId" to pizarraId, "id" to ref.id)
        }
        return mapOf((if (programada != null) "programados" else "publicados") to hechos, "errores" to errores)
    }

    fun listarMensajesProgramados(p: Pedido): Any? {
        val uid = docente(p)
        val ahora = System.currentTimeMillis()
        val id = pizarraDelDocente(uid, p.texto("institucion"), p.texto("turno"), p.texto("division"), crear = false)?.first
            ?: return mapOf("mensajes" to emptyList<Any>())
        return mapOf(
            "mensajes" to publicaciones(id)
                .filter { (_, m) -> (m["publicarEn"].enMillis() ?: 0L) > ahora }
                .sortedBy { (_, m) -> m["publicarEn"].enMillis() }
                .map { (mid, m) ->
                    mapOf("id" to mid, "titulo" to m["titulo"], "cuerpo" to m["cuerpo"], "publicarEn" to m["publicarEn"].enMillis(), "error" to m["error"])
                },
        )
    }

    fun gestionarMensajeProgramado(p: Pedido): Any? {
        val uid = docente(p)
        val ref = documento("mensajes", p.texto("id"))
        val mensaje = ref.leer()?.takeIf { it["docenteUid"] == uid } ?: throw falla(Code.NOT_FOUND, "No se encontró el mensaje programado.")
        val ahora = System.currentTimeMillis()
        if ((mensaje["publicarEn"].enMillis() ?: 0L) <= ahora) throw falla(Code.FAILED_PRECONDITION, "El mensaje ya se publicó.")
        when (p.texto("accion")) {
            "eliminar" -> ref.delete().result
            "publicar" -> ref.escribir(mensaje + mapOf("publicarEn" to marca(ahora), "error" to null))
            "reprogramar" -> {
                val cuando = p.datos["publicarEn"].enMillis()?.takeIf { it > ahora }
                    ?: throw falla(Code.INVALID_ARGUMENT, "La fecha de publicación programada debe ser futura.")
                ref.escribir(mensaje + mapOf("publicarEn" to marca(cuando), "error" to null))
            }
            else -> throw falla(Code.INVALID_ARGUMENT, "Acción desconocida.")
        }
        return mapOf("id" to ref.id)
    }

    fun codigoPizarra(p: Pedido): Any? {
        val uid = docente(p)
        val (id, pizarra) = pizarraDelDocente(uid, p.texto("institucion"), p.texto("turno"), p.texto("division"), crear = true)!!
        val enPausa = pausada(uid)
        var codigo = pizarra["codigo"] as String
        if (p.datos["regenerar"] == true && !enPausa) {
            codigo = codigoNuevo()
            documento("pizarras", id).escribir(pizarra + ("codigo" to codigo))
        }
        return mapOf("pizarraId" to id, "codigo" to codigo.takeIf { !enPausa }, "pausada" to enPausa, "miembros" to miembros(id))
    }

    fun autorizarMensajesAlumno(p: Pedido): Any? {
        val (id, docenteUid, _) = pizarraPropia(p)
        val alumnoUid = p.texto("alumnoUid")
        val autorizado = p.datos["autorizado"] == true
        if (autorizado && pausada(docenteUid)) {
            throw falla(Code.FAILED_PRECONDITION, "Activá la suscripción para que tus alumnos puedan escribirte.")
        }
        val miembro = documento("pizarras", id, "miembros", alumnoUid)
        val datos = miembro.leer() ?: throw falla(Code.NOT_FOUND, "Ese alumno no forma parte de la pizarra.")
        miembro.escribir(datos + ("puedeEscribir" to autorizado))
        val copia = documento("usuarios", alumnoUid, "pizarras", id)
        copia.leer()?.let { copia.escribir(it + ("puedeEscribir" to autorizado)) }
        return mapOf("miembros" to miembros(id))
    }

    fun quitarAlumnoPizarra(p: Pedido): Any? {
        val (id, _, _) = pizarraPropia(p)
        val alumnoUid = p.texto("alumnoUid")
        documento("pizarras", id, "miembros", alumnoUid).delete().result
        documento("usuarios", alumnoUid, "pizarras", id).delete().result
        return mapOf("miembros" to miembros(id))
    }

    fun unirsePizarra(p: Pedido): Any? {
        val uid = p.autenticado()
        if (!esAlumno(uid)) throw falla(Code.PERMISSION_DENIED, "Solo las cuentas de alumno se unen a una pizarra.")
        val codigo = p.texto("codigo").uppercase()
        val encontrada = FirebaseFirestore.getInstance("default").collection("pizarras").whereEqualTo("codigo", codigo)
            .get().result.documents.firstOrNull() ?: throw falla(Code.NOT_FOUND, "El código no corresponde a ninguna pizarra.")
        val pizarra = encontrada.data.comoMapa()
        val docenteUid = pizarra["docenteUid"] as String
        if (pausada(docenteUid)) throw falla(Code.FAILED_PRECONDITION, "Esta pizarra está en pausa hasta que tu docente active la suscripción.")
        val miembro = documento("pizarras", encontrada.id, "miembros", uid)
        val previo = miembro.leer()
        if (previo == null) miembro.escribir(mapOf("nombre" to nombreDe(uid), "puedeEscribir" to false, "unidoEn" to marca(System.currentTimeMillis())))
        documento("usuarios", uid, "pizarras", encontrada.id).escribir(
            mapOf(
                "docenteUid" to docenteUid, "docenteNombre" to nombreDe(docenteUid),
                "institucion" to pizarra["institucion"], "turno" to pizarra["turno"], "division" to pizarra["division"],
                "puedeEscribir" to (previo?.get("puedeEscribir") == true),
            ),
        )
        return mapOf("pizarraId" to encontrada.id, "yaEraMiembro" to (previo != null))
    }

    fun salirPizarra(p: Pedido): Any? {
        val uid = p.autenticado()
        val id = p.texto("pizarraId")
        documento("pizarras", id, "miembros", uid).delete().result
        documento("usuarios", uid, "pizarras", id).delete().result
        return mapOf("pizarraId" to id)
    }

    /** A board the caller may read: a student's by pizarraId, or the caller's own by id or course. */
    private fun pizarraDelPedido(p: Pedido, uid: String): Pair<String, Map<String, Any?>>? {
        val id = p.textoOpcional("pizarraId")
        if (id == null) {
            if (esAlumno(uid)) throw falla(Code.PERMISSION_DENIED, "Elegí una de tus pizarras.")
            return pizarraDelDocente(uid, p.texto("institucion"), p.texto("turno"), p.texto("division"), crear = false)
        }
        val pizarra = documento("pizarras", id).leer()
        if (pizarra == null || (pizarra["docenteUid"] != uid && documento("usuarios", uid, "pizarras", id).leer() == null)) {
            throw falla(Code.PERMISSION_DENIED, "No formás parte de esa pizarra.")
        }
        return id to pizarra
    }

    /** The teacher's board for the course, made with a fresh code the first time when [crear]. */
    fun pizarraDelDocente(uid: String, institucion: String, turno: String, division: String, crear: Boolean): Pair<String, Map<String, Any?>>? {
        val db = FirebaseFirestore.getInstance("default")
        db.collection("pizarras").whereEqualTo("docenteUid", uid).whereEqualTo("institucion", institucion.trim())
            .whereEqualTo("turno", turno.trim()).whereEqualTo("division", division.trim())
            .get().result.documents.firstOrNull()?.let { return it.id to it.data.comoMapa() }
        if (!crear) return null
        // Board ids are 32 lowercase hex characters, the form the app takes from a notification.
        val ref = db.collection("pizarras").document(UUID.randomUUID().toString().replace("-", ""))
        val datos = mapOf(
            "docenteUid" to uid, "institucion" to institucion.trim(), "turno" to turno.trim(), "division" to division.trim(),
            "codigo" to codigoNuevo(), "creadaEn" to marca(System.currentTimeMillis()),
        )
        ref.escribir(datos)
        return ref.id to datos
    }

    /** The board named by pizarraId, when the caller is its teacher: (id, teacher, board). */
    fun pizarraPropia(p: Pedido): Triple<String, String, Map<String, Any?>> {
        val uid = p.autenticado()
        val id = p.texto("pizarraId")
        val pizarra = documento("pizarras", id).leer()?.takeIf { it["docenteUid"] == uid }
            ?: throw falla(Code.PERMISSION_DENIED, "Solo el docente de la pizarra puede cambiar esto.")
        return Triple(id, uid, pizarra)
    }

    private fun docente(p: Pedido): String {
        val uid = p.autenticado()
        if (esAlumno(uid)) throw falla(Code.PERMISSION_DENIED, "La pizarra la gestionan los docentes.")
        return uid
    }

    private fun publicaciones(pizarraId: String) = Calendario.coleccion("mensajes", "pizarraId", pizarraId)

    private fun miembros(pizarraId: String) =
        documento("pizarras", pizarraId).collection("miembros").get().result.documents
            .map { mapOf("uid" to it.id, "nombre" to it.getString("nombre"), "puedeEscribir" to (it.getBoolean("puedeEscribir") == true)) }
            .sortedBy { (it["nombre"] as? String).orEmpty().lowercase() }

    /** The published documents and TPs of the board's teacher for the board's course, as the student sees them. */
    private fun recursos(pizarra: Map<String, Any?>, ahora: Long): Map<String, Any?> {
        fun delCurso(coleccion: String) = FirebaseFirestore.getInstance("default").collection(coleccion)
            .whereEqualTo("ownerUid", pizarra["docenteUid"]).get().result.documents
            .map { it.id to it.data.comoMapa() }
            .filter { (_, d) ->
                listOf("institucion", "turno", "division").all { igual(d[it], pizarra[it]) } &&
                    (d["publicado"] != false || (d["publicarEn"].enMillis() ?: Long.MAX_VALUE) <= ahora)
            }
        fun fecha(v: Any?) = v as? String ?: v.enMillis()?.let(::iso)
        return mapOf(
            "documentos" to delCurso("documentosAsignaturas").map { (id, d) ->
                d.filterValues { it !is com.google.firebase.Timestamp } + mapOf("id" to id, "createdAt" to fecha(d["createdAt"]))
            },
            "trabajosPracticos" to delCurso("trabajosPracticos").map { (id, d) ->
                d.filterValues { it !is com.google.firebase.Timestamp } + mapOf(
                    "id" to id, "vencimiento" to fecha(d["vencimiento"]), "publicarEn" to fecha(d["publicarEn"]),
                    "createdAt" to fecha(d["createdAt"]), "publicado" to true,
                )
            },
        )
    }

    private fun pausada(docenteUid: String) = !Facturacion.plan(docenteUid).accesoEscritura

    private fun codigoNuevo(): String {
        val pizarras = FirebaseFirestore.getInstance("default").collection("pizarras")
        while (true) {
            val codigo = (1..6).map { CODIGO.random() }.joinToString("")
            if (pizarras.whereEqualTo("codigo", codigo).get().result.isEmpty) return codigo
        }
    }
}
