// Stand-in for the server's calendar: a teacher's dates, their TP deadlines and the classes of their schedules, and what a student's boards show of them.
package backend

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.valdaro.xq.fcm.FcmCourseManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * eventosCalendario/{id}: ownerUid, docenteNombre, titulo, tipo, fecha, fechaFin, hora, descripcion,
 * alcance ("general" | "curso"), institucion, turno, division, asignatura.
 * The TPs are the app's trabajosPracticos; the classes come from the schedules of [Informacion].
 */
internal object Calendario {
    private const val DIA_MS = 86_400_000L
    private val TIPOS = setOf("evaluacion", "acto", "reunion", "sin_clases", "otro")
    val HORA = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    /** A course of one teacher, as a student's board or a teacher's own course names it. */
    class Curso(val ownerUid: String, val institucion: String, val turno: String, val division: String, val pizarraId: String?) {
        val clave get() = claveCurso(institucion, turno, division)
    }

    fun obtenerCalendario(p: Pedido): Any? {
        val uid = p.autenticado()
        val desde = fecha(p.texto("desde"))
        val hasta = fecha(p.texto("hasta"))
        if (hasta < desde) throw falla(Code.INVALID_ARGUMENT, "El rango de fechas no es válido.")
        val alumno = esAlumno(uid)
        val todos = if (alumno) pizarrasDe(uid) else emptyList()
        val pizarraId = p.textoOpcional("pizarraId")
        // A student sees their boards (one, if asked); a teacher their courses (one, if asked, or all).
        val cursos: List<Curso>? = when {
            alumno && pizarraId != null ->
                listOf(todos.firstOrNull { it.pizarraId == pizarraId } ?: throw falla(Code.PERMISSION_DENIED, "No formás parte de esa pizarra."))
            alumno -> todos
            p.textoOpcional("division") != null ->
                listOf(Curso(uid, p.texto("institucion"), p.texto("turno"), p.texto("division"), null))
            else -> null
        }
        // A board whose teacher has no access any more shows nothing until the plan is back.
        val (activos, pausados) = (cursos ?: emptyList()).partition { it.ownerUid == uid || Facturacion.plan(it.ownerUid).accesoEscritura }
        val duenos = if (cursos == null) listOf(uid) else activos.map { it.ownerUid }.distinct()
        val ahora = System.currentTimeMillis()
        val eventos = mutableListOf<Map<String, Any?>>()
        val trabajos = mutableListOf<Map<String, Any?>>()
        val clases = mutableListOf<Map<String, Any?>>()
        for (dueno in duenos) {
            val suyos = activos.filter { it.ownerUid == dueno }
            fun cursoDe(datos: Map<String, Any?>): Curso? = if (cursos == null) Curso(dueno, "", "", "", null)
            else suyos.firstOrNull { it.clave == claveCurso(datos["institucion"], datos["turno"], datos["division"]) }
            val nombre = nombreDe(dueno)
            for ((id, e) in coleccion("eventosCalendario", "ownerUid", dueno)) {
                val inicio = e["fecha"] as? String ?: continue
                val fin = e["fechaFin"] as? String ?: inicio
                if (inicio > hasta || fin < desde) continue
                val general = e["alcance"] == "general"
                val curso = if (general) suyos.firstOrNull() ?: Curso(dueno, "", "", "", null) else cursoDe(e) ?: continue
                eventos += e - "actualizadoEn" - "ownerUid" + mapOf("id" to id, "docenteNombre" to nombre, "propio" to (dueno == uid), "pizarraId" to curso.pizarraId)
            }
            for ((id, tp) in coleccion("trabajosPracticos", "ownerUid", dueno)) {
                val vence = tp["vencimiento"].enMillis() ?: continue
                // The device places the deadline on its own day, so a day either side is sent.
                if (vence < utc(desde) - DIA_MS || vence >= utc(hasta) + 2 * DIA_MS) continue
                val curso = cursoDe(tp) ?: continue
                val publicarEn = tp["publicarEn"].enMillis()
                val publicado = tp["publicado"] != false || (publicarEn != null && publicarEn <= ahora)
                if (alumno && !publicado) continue
                val entregas = documento("trabajosPracticos", id).collection("entregas").get().result.documents
                trabajos += mapOf(
                    "id" to id,
                    "titulo" to tp["titulo"],
                    "vencimiento" to iso(vence),
                    "publicarEn" to publicarEn?.takeIf { !publicado }?.let(::iso),
                    "estado" to when {
                        !publicado -> "programada"
                        tp["entregaCerrada"] == true -> "cerrada"
                        else -> "habilitada"
                    },
                    "pizarraId" to curso.pizarraId,
                    "entregado" to entregas.any { it.id == uid },
                    "entregas" to if (alumno) 0 else entregas.size,
                    "alumnos" to if (alumno) 0 else alumnosDe(dueno, tp),
                    "institucion" to tp["institucion"], "turno" to tp["turno"], "division" to tp["division"],
                    "asignatura" to tp["asignatura"], "docenteNombre" to nombre, "propio" to (dueno == uid),
                )
            }
            for ((_, info) in coleccion("informacionCursos", "ownerUid", dueno)) {
                val curso = cursoDe(info) ?: continue
                for (h in info["horarios"].comoMapas()) {
                    for (dia in diasDeClase(h, desde, hasta)) {
                        clases += mapOf(
                            "id" to "${h["id"]}_$dia", "fecha" to dia,
                            "horaInicio" to h["horaInicio"], "horaFin" to h["horaFin"], "modalidad" to h["modalidad"],
                            "lugar" to h["lugar"], "enlace" to h["enlace"], "pizarraId" to curso.pizarraId,
                            "asignatura" to h["asignatura"], "institucion" to info["institucion"], "turno" to info["turno"],
                            "division" to info["division"], "docenteNombre" to nombre, "propio" to (dueno == uid),
                        )
                    }
                }
            }
        }
        return mapOf(
            "eventos" to eventos,
            "trabajos" to trabajos,
            "clases" to clases,
            "pausadas" to pausados.map { mapOf("pizarraId" to it.pizarraId, "docenteNombre" to nombreDe(it.ownerUid)) },
        )
    }

    fun guardarEventoCalendario(p: Pedido): Any? {
        val uid = docenteConAcceso(p)
        val titulo = p.texto("titulo")
        if (titulo.length > 150) throw falla(Code.INVALID_ARGUMENT, "El título admite hasta 150 caracteres.")
        val descripcion = p.textoOpcional("descripcion").orEmpty()
        if (descripcion.length > 1000) throw falla(Code.INVALID_ARGUMENT, "El detalle admite hasta 1000 caracteres.")
        val tipo = p.texto("tipo").takeIf { it in TIPOS } ?: throw falla(Code.INVALID_ARGUMENT, "El tipo de fecha no es válido.")
        val inicio = fecha(p.texto("fecha"))
        val fin = p.textoOpcional("fechaFin")?.let(::fecha)?.takeIf { it != inicio }
        if (fin != null && fin < inicio) throw falla(Code.INVALID_ARGUMENT, "La fecha de fin no puede ser anterior a la de inicio.")
        val hora = p.textoOpcional("hora")?.takeIf { fin == null }
        if (hora != null && !HORA.matches(hora)) throw falla(Code.INVALID_ARGUMENT, "La hora no es válida.")
        val general = p.datos["alcance"] == "general"
        val ref = p.textoOpcional("id")?.let { id ->
            val ref = documento("eventosCalendario", id)
            val actual = ref.leer() ?: throw falla(Code.NOT_FOUND, "Esa fecha ya no existe.")
            if (actual["ownerUid"] != uid) throw falla(Code.PERMISSION_DENIED, "Solo quien cargó la fecha puede cambiarla.")
            ref
        } ?: documento("eventosCalendario", UUID.randomUUID().toString())
        ref.escribir(
            mapOf(
                "ownerUid" to uid, "titulo" to titulo, "tipo" to tipo, "fecha" to inicio, "fechaFin" to fin, "hora" to hora,
                "descripcion" to descripcion, "alcance" to if (general) "general" else "curso",
                "institucion" to if (general) "" else p.texto("institucion"),
                "turno" to if (general) "" else p.texto("turno"),
                "division" to if (general) "" else p.texto("division"),
                "asignatura" to if (general) "" else p.textoOpcional("asignatura").orEmpty(),
                "actualizadoEn" to marca(System.currentTimeMillis()),
            ),
        )
        return mapOf("id" to ref.id)
    }

    fun eliminarEventoCalendario(p: Pedido): Any? {
        val uid = docenteConAcceso(p)
        val ref = documento("eventosCalendario", p.texto("id"))
        val actual = ref.leer() ?: throw falla(Code.NOT_FOUND, "Esa fecha ya no existe.")
        if (actual["ownerUid"] != uid) throw falla(Code.PERMISSION_DENIED, "Solo quien cargó la fecha puede eliminarla.")
        ref.delete().result
        return mapOf("eliminado" to true)
    }

    // ---------------- shared with Informacion ----------------

    /** The caller as a teacher whose plan still lets them write. */
    fun docenteConAcceso(p: Pedido): String {
        val uid = p.autenticado()
        if (esAlumno(uid)) throw falla(Code.PERMISSION_DENIED, "Solo el docente puede cambiar esto.")
        if (!Facturacion.plan(uid).accesoEscritura) {
            throw falla(Code.FAILED_PRECONDITION, "Tu período de prueba terminó: activá la suscripción para seguir cargando datos.")
        }
        return uid
    }

    /** usuarios/{uid}/pizarras: the boards a student belongs to, with their teacher and course. */
    fun pizarrasDe(uid: String): List<Curso> =
        documento("usuarios", uid).collection("pizarras")
            .get().result.documents.mapNotNull { doc ->
                val d = doc.data ?: return@mapNotNull null
                val dueno = d["docenteUid"] as? String ?: return@mapNotNull null
                Curso(dueno, d["institucion"] as? String ?: "", d["turno"] as? String ?: "", d["division"] as? String ?: "", doc.id)
            }

    /** The members of the teacher's board for the course of [datos], who are the ones to hand in. */
    private fun alumnosDe(dueno: String, datos: Map<String, Any?>): Int =
        coleccion("pizarras", "docenteUid", dueno)
            .filter { (_, p) -> claveCurso(p["institucion"], p["turno"], p["division"]) == claveCurso(datos["institucion"], datos["turno"], datos["division"]) }
            .sumOf { (id, _) -> documento("pizarras", id).collection("miembros").get().result.size() }

    fun claveCurso(vararg partes: Any?): String =
        partes.joinToString("|") { FcmCourseManager.normalizeCoursePart((it as? String).orEmpty()) }

    fun coleccion(nombre: String, campo: String, valor: String): List<Pair<String, Map<String, Any?>>> =
        FirebaseFirestore.getInstance("default").collection(nombre).whereEqualTo(campo, valor)
            .get().result.documents.mapNotNull { doc -> doc.data?.let { doc.id to it } }

    /** A date key "yyyy-MM-dd", refused when it is not one. */
    fun fecha(clave: String): String {
        runCatching { formato().parse(clave) }.getOrNull()?.takeIf { clave.length == 10 }
            ?: throw falla(Code.INVALID_ARGUMENT, "La fecha $clave no es válida.")
        return clave
    }

    fun utc(clave: String): Long = formato().parse(clave)!!.time

    fun clave(millis: Long): String = formato().format(java.util.Date(millis))

    /** Buenos Aires keeps UTC-3 all year, so its day of an instant is the UTC day three hours earlier. */
    fun hoyArgentina(ahora: Long = System.currentTimeMillis()): String = clave(ahora - 3 * 3_600_000L)

    /** The days between [desde] and [hasta] on which schedule [h] has a class; its days are 0 = Sunday … 6. */
    fun diasDeClase(h: Map<String, Any?>, desde: String, hasta: String): List<String> {
        val inicio = maxOf(desde, h["desde"] as? String ?: return emptyList())
        val fin = minOf(hasta, h["hasta"] as? String ?: return emptyList())
        val dias = (h["dias"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() }
        if (inicio > fin) return emptyList()
        return generateSequence(utc(inicio)) { it + DIA_MS }.takeWhile { it <= utc(fin) }
            // 1970-01-01 was a Thursday (4 when Sunday is 0).
            .filter { ((it / DIA_MS + 4) % 7).toInt() in dias }
            .map(::clave).toList()
    }

    private fun formato() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
