// Stand-in for the server's course information: the teacher's text, class schedules, reminder and documents per course, and the calendar feed link.
package backend

import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.google.firebase.storage.FirebaseStorage
import java.util.UUID

/** informacionCursos/{id}: ownerUid, institucion, turno, division, texto, horarios, documentos, recordatorio. */
internal object Informacion {
    private const val TEXTO_MAX = 4000

    fun obtenerInformacionPizarra(p: Pedido): Any? {
        val uid = p.autenticado()
        val curso = cursoDe(p, uid)
        val docente = curso.ownerUid == uid
        return mapOf(
            "informacion" to informacion(curso, datosDe(curso), docente),
            "pausada" to !Facturacion.plan(curso.ownerUid).accesoEscritura,
        )
    }

    fun gestionarInformacionPizarra(p: Pedido): Any? {
        val uid = Calendario.docenteConAcceso(p)
        val curso = cursoDe(p, uid)
        val datos = datosDe(curso).toMutableMap()
        val horarios = datos["horarios"].comoMapas()
        val documentos = datos["documentos"].comoMapas()
        when (p.texto("accion")) {
            "guardarTexto" -> {
                val texto = p.textoOpcional("texto").orEmpty()
                if (texto.length > TEXTO_MAX) throw falla(Code.INVALID_ARGUMENT, "El texto admite hasta $TEXTO_MAX caracteres.")
                datos["texto"] = texto
            }
            "guardarHorario" -> {
                val horario = horarioValido(p.datos["horario"].comoMapa())
                val id = horario["id"] as? String
                if (id != null && horarios.none { it["id"] == id }) throw falla(Code.NOT_FOUND, "Ese horario ya no existe.")
                val nuevo = horario + ("id" to (id ?: UUID.randomUUID().toString()))
                datos["horarios"] = if (id == null) horarios + nuevo else horarios.map { if (it["id"] == id) nuevo else it }
            }
            "eliminarHorario" -> {
                val id = p.texto("id")
                if (horarios.none { it["id"] == id }) throw falla(Code.NOT_FOUND, "Ese horario ya no existe.")
                datos["horarios"] = horarios.filter { it["id"] != id }
            }
            "guardarRecordatorio" -> {
                val r = p.datos["recordatorio"].comoMapa()
                val minutos = (r["minutosAntes"] as? Number)?.toInt()
                if (minutos == null || minutos !in 5..4320) {
                    throw falla(Code.INVALID_ARGUMENT, "Elegí con cuánta anticipación avisar: entre 5 minutos y 72 horas.")
                }
                val activo = r["activo"] == true
                datos["recordatorio"] = mapOf("activo" to activo, "minutosAntes" to minutos, "alumnos" to (activo && r["alumnos"] == true))
            }
            "agregarDocumento" -> {
                val ruta = p.texto("storagePath")
                val objeto = FirebaseStorage.getInstance().reference.child(ruta)
                val bytes = objeto.getBytes(Long.MAX_VALUE).takeIf { ruta.startsWith("documentosAsignaturas/$uid/") }
                    ?.let { runCatching { it.result }.getOrNull() }
                    ?: throw falla(Code.NOT_FOUND, "No se encontró el archivo subido.")
                datos["documentos"] = documentos + mapOf(
                    "id" to UUID.randomUUID().toString(),
                    "titulo" to (p.textoOpcional("titulo") ?: p.texto("fileName")).take(200),
                    "asignatura" to p.textoOpcional("asignatura"),
                    "fileName" to p.texto("fileName").take(260),
                    "sizeBytes" to bytes.size.toLong(),
                    "downloadUrl" to objeto.downloadUrl.result.toString(),
                    "storagePath" to ruta,
                )
            }
            "eliminarDocumento" -> {
                val id = p.texto("id")
                val doc = documentos.firstOrNull { it["id"] == id } ?: throw falla(Code.NOT_FOUND, "Ese documento ya no existe.")
                (doc["storagePath"] as? String)?.let { runCatching { FirebaseStorage.getInstance().reference.child(it).delete().result } }
                datos["documentos"] = documentos.filter { it["id"] != id }
            }
            else -> throw falla(Code.INVALID_ARGUMENT, "Acción desconocida.")
        }
        datos += mapOf("ownerUid" to uid, "institucion" to curso.institucion, "turno" to curso.turno, "division" to curso.division)
        referencia(curso).escribir(datos)
        return mapOf("informacion" to informacion(curso, datos, true))
    }

    /** The feed of the caller's classes; regenerar gives a new address and the old one stops working. */
    fun enlaceCalendarioClases(p: Pedido): Any? {
        val uid = p.autenticado()
        val ref = documento("enlacesCalendario", uid)
        val token = (ref.leer()?.get("token") as? String)?.takeIf { p.datos["regenerar"] != true }
            ?: UUID.randomUUID().toString().replace("-", "").also { ref.escribir(mapOf("token" to it)) }
        return mapOf("url" to "https://calendario.example/clases/$token.ics")
    }

    /** A board for a student, who must belong to it; a course of their own for a teacher. */
    private fun cursoDe(p: Pedido, uid: String): Calendario.Curso {
        val pizarraId = p.textoOpcional("pizarraId")
        if (pizarraId != null) {
            return Calendario.pizarrasDe(uid).firstOrNull { it.pizarraId == pizarraId }
                ?: throw falla(Code.PERMISSION_DENIED, "No formás parte de esa pizarra.")
        }
        if (esAlumno(uid)) throw falla(Code.PERMISSION_DENIED, "Elegí una de tus pizarras.")
        return Calendario.Curso(uid, p.texto("institucion"), p.texto("turno"), p.texto("division"), null)
    }

    private fun referencia(curso: Calendario.Curso) =
        documento("informacionCursos", UUID.nameUUIDFromBytes("${curso.ownerUid}|${curso.clave}".toByteArray()).toString())

    private fun datosDe(curso: Calendario.Curso): Map<String, Any?> = referencia(curso).leer().orEmpty()

    private fun informacion(curso: Calendario.Curso, datos: Map<String, Any?>, docente: Boolean): Map<String, Any?> {
        val horarios = datos["horarios"].comoMapas()
        val recordatorio = datos["recordatorio"].comoMapa().takeIf { it.isNotEmpty() }
        val hoy = Calendario.hoyArgentina()
        val proximas = horarios.flatMap { h ->
            Calendario.diasDeClase(h, hoy, Calendario.clave(Calendario.utc(hoy) + 13 * 86_400_000L)).map { dia ->
                mapOf(
                    "fecha" to dia, "horarioId" to h["id"], "asignatura" to h["asignatura"], "horaInicio" to h["horaInicio"],
                    "horaFin" to h["horaFin"], "modalidad" to h["modalidad"], "lugar" to h["lugar"], "enlace" to h["enlace"],
                )
            }
        }.sortedWith(compareBy({ it["fecha"] as String }, { it["horaInicio"] as? String ?: "" })).take(5)
        return mapOf(
            "texto" to (datos["texto"] as? String).orEmpty(),
            "horarios" to horarios,
            "documentos" to (datos["documentos"] as? List<*>).orEmpty().map { it.comoMapa() - "storagePath" },
            "proximasClases" to proximas,
            "docenteNombre" to nombreDe(curso.ownerUid),
            "recordatorio" to recordatorio?.takeIf { docente },
            "avisoAlumnos" to recordatorio?.takeIf { it["activo"] == true && it["alumnos"] == true }
                ?.let { mapOf("minutosAntes" to it["minutosAntes"]) },
        )
    }

    private fun horarioValido(h: Map<String, Any?>): Map<String, Any?> {
        fun texto(clave: String) = (h[clave] as? String)?.trim().orEmpty()
        val virtual = h["modalidad"] == "virtual"
        val dias = (h["dias"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() }.filter { it in 0..6 }.distinct().sorted()
        val inicio = texto("horaInicio")
        val fin = texto("horaFin")
        val enlace = texto("enlace")
        val lugar = texto("lugar")
        val error = when {
            texto("asignatura").isEmpty() -> "Elegí la asignatura."
            dias.isEmpty() -> "Elegí al menos un día de la semana."
            !Calendario.HORA.matches(inicio) || !Calendario.HORA.matches(fin) -> "Elegí la hora de inicio y la de fin."
            fin <= inicio -> "La clase tiene que terminar después de empezar."
            virtual && (!enlace.startsWith("https://") || enlace.length > 500) -> "El enlace tiene que empezar con https://"
            lugar.length > 150 -> "El lugar admite hasta 150 caracteres."
            else -> null
        } ?: run {
            val desde = Calendario.fecha(texto("desde"))
            val hasta = Calendario.fecha(texto("hasta"))
            when {
                hasta < desde -> "La fecha hasta la que se repite no puede ser anterior a la de inicio."
                Calendario.diasDeClase(mapOf("desde" to desde, "hasta" to hasta, "dias" to dias), desde, hasta).isEmpty() ->
                    "Entre esas fechas no cae ninguno de los días elegidos."
                else -> null
            }
        }
        if (error != null) throw falla(Code.INVALID_ARGUMENT, error)
        return mapOf(
            "id" to (h["id"] as? String), "asignatura" to texto("asignatura"), "dias" to dias, "horaInicio" to inicio,
            "horaFin" to fin, "modalidad" to if (virtual) "virtual" else "presencial",
            "lugar" to lugar.takeIf { !virtual && it.isNotEmpty() }, "enlace" to enlace.takeIf { virtual },
            "desde" to texto("desde"), "hasta" to texto("hasta"),
        )
    }
}
