// Stand-in for the server's multiple-choice tests (callable gestionarEvaluativoMultiple): teacher's tests, students' timed attempts, grading.
package backend

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlin.math.roundToInt

/**
 * evaluativosMultiples/{id}: docenteUid, institucion, turno, division, asignatura, titulo, duracionMinutos,
 * estado (borrador | programado | publicado | cerrado), revision, operacionId, mostrarNotaAlEntregar,
 * habilitarEn, notasPublicadasEn, preguntas [id, texto, opciones, correcta, peso, mezclarOpciones, tieneImagen];
 * …/imagenes/{preguntaId}: base64; …/intentos/{alumnoUid}_{n}: the attempt, with the option order it was shown.
 * A board (pizarras/{pizarraId}: docenteUid, institucion, turno, division) links students to the teacher's course;
 * a student belongs to it when usuarios/{uid}/pizarras/{pizarraId} exists.
 */
internal object EvaluativosMultiple {
    private const val MAX_OPCIONES = 6
    private const val MAX_PREGUNTAS = 30

    private class Destino(val docenteUid: String, val institucion: String, val turno: String, val division: String, val asignatura: String?, val alumno: Boolean)

    fun gestionar(p: Pedido): Any? {
        val uid = p.autenticado()
        val accion = p.texto("accion")
        if (accion == "listarPendientes") return mapOf("pendientes" to pendientes(uid))
        val destino = destino(p, uid)
        if (accion == "listar") return mapOf("evaluativos" to listar(destino, uid))
        if (accion == "crear") return mapOf("evaluativo" to crear(destino, p))
        val ref = coleccion().document(p.texto("evaluativoId"))
        val ev = vigente(ref)?.takeIf { it.delDestino(destino) } ?: throw falla(Code.NOT_FOUND, "El evaluativo ya no existe.")
        if (destino.alumno) {
            return when (accion) {
                "iniciar", "actualizarIntento", "entregar", "snapshot" -> intento(ref, ev, uid, p, accion)
                "resolucion" -> resolucion(ref, ev, uid)
                "imagen" -> imagen(ref, p, permitida = ev["estado"] != "borrador" && intentos(ref, uid).isNotEmpty())
                else -> throw falla(Code.PERMISSION_DENIED, "Solo el docente puede hacer esto.")
            }
        }
        return when (accion) {
            "obtener" -> mapOf("evaluativo" to ev.paraDocente(ref))
            "guardar" -> mapOf("evaluativo" to guardar(ref, ev, p))
            "publicar" -> cambiarEstado(ref, ev, p, setOf("borrador", "programado"), "publicado", mapOf("habilitarEn" to null))
            "programar" -> {
                val habilitarEn = (p.datos["habilitarEn"] as? Number)?.toLong()?.takeIf { it > System.currentTimeMillis() }
                    ?: throw falla(Code.INVALID_ARGUMENT, "Elegí una fecha y hora futura.")
                cambiarEstado(ref, ev, p, setOf("borrador", "programado"), "programado", mapOf("habilitarEn" to habilitarEn))
            }
            "quitarProgramacion" -> cambiarEstado(ref, ev, p, setOf("programado"), "borrador", mapOf("habilitarEn" to null))
            "cerrar" -> cambiarEstado(ref, ev, p, setOf("publicado"), "cerrado", emptyMap())
            "reabrir" -> cambiarEstado(ref, ev, p, setOf("cerrado"), "publicado", emptyMap())
            "publicarNotas" -> {
                if (intentosDe(ref).any { it["reintentoHabilitado"] == true && it.siguienteSinEmpezar(ref) }) {
                    throw falla(Code.FAILED_PRECONDITION, "Hay reintentos autorizados sin terminar.")
                }
                cambiarEstado(ref, ev, p, setOf("publicado", "cerrado"), null, mapOf("notasPublicadasEn" to System.currentTimeMillis()))
            }
            "eliminar" -> {
                if (ev["estado"] !in setOf("borrador", "programado")) throw falla(Code.FAILED_PRECONDITION, "Solo se puede eliminar un evaluativo sin habilitar.")
                ref.delete().result
                mapOf("eliminado" to true)
            }
            "resultados" -> mapOf("evaluativo" to vigente(ref)!!.paraDocente(ref), "resultados" to resultados(ref, ev))
            "autocalificar" -> mapOf("calificados" to intentosDe(ref).count { cerrarSiVencio(ref, ev, it) })
            "habilitarReintento", "cancelarReintento" -> {
                val intentoRef = ref.collection("intentos").document("${p.texto("alumnoUid")}_${(p.datos["numeroIntento"] as? Number)?.toInt() ?: 1}")
                val intento = intentoRef.leer() ?: throw falla(Code.NOT_FOUND, "Ese intento ya no existe.")
                if (ev["notasPublicadasEn"] != null) throw falla(Code.FAILED_PRECONDITION, "Las notas ya se publicaron.")
                if (accion == "habilitarReintento" && intento["estado"] == "en-curso") throw falla(Code.FAILED_PRECONDITION, "El intento todavía está en curso.")
                if (accion == "cancelarReintento" && !intento.siguienteSinEmpezar(ref)) throw falla(Code.FAILED_PRECONDITION, "El alumno ya empezó el nuevo intento.")
                intentoRef.update("reintentoHabilitado", accion == "habilitarReintento").result
                mapOf("evaluativo" to ev.paraDocente(ref), "resultados" to resultados(ref, ev))
            }
            "imagen" -> imagen(ref, p, permitida = true)
            else -> throw falla(Code.INVALID_ARGUMENT, "Acción desconocida: $accion.")
        }
    }

    private fun coleccion() = FirebaseFirestore.getInstance("default").collection("evaluativosMultiples")

    /** The teacher's course and subject, or the student's board. */
    private fun destino(p: Pedido, uid: String): Destino {
        p.textoOpcional("pizarraId")?.let { pizarraId ->
            val pizarra = documento("pizarras", pizarraId).leer()
            if (pizarra == null || documento("usuarios", uid, "pizarras", pizarraId).leer() == null) {
                throw falla(Code.PERMISSION_DENIED, "No formás parte de esa pizarra.")
            }
            return deLaPizarra(pizarra)
        }
        val curso = p.datos["curso"].comoMapa()
        fun dato(clave: String) = (curso[clave] as? String)?.takeIf { it.isNotBlank() } ?: throw falla(Code.INVALID_ARGUMENT, "Falta el dato $clave.")
        return Destino(uid, dato("institucion"), dato("turno"), dato("division"), dato("asignatura"), false)
    }

    /** A student's view of the board's course. */
    private fun deLaPizarra(pizarra: Map<String, Any?>) =
        Destino(pizarra["docenteUid"] as String, pizarra["institucion"] as String, pizarra["turno"] as String, pizarra["division"] as String, null, true)

    private fun Map<String, Any?>.delDestino(d: Destino) = this["docenteUid"] == d.docenteUid && this["institucion"] == d.institucion &&
        this["turno"] == d.turno && this["division"] == d.division && (d.asignatura == null || this["asignatura"] == d.asignatura) &&
        (!d.alumno || this["estado"] in setOf("publicado", "cerrado"))

    /** Scheduled publication: a test whose time has come is published when it is next read. */
    private fun vigente(ref: DocumentReference): Map<String, Any?>? {
        val ev = ref.leer() ?: return null
        val habilitarEn = ev["habilitarEn"].enMillis()
        if (ev["estado"] == "programado" && habilitarEn != null && habilitarEn <= System.currentTimeMillis()) {
            ref.update(mapOf("estado" to "publicado", "habilitarEn" to null)).result
            return ref.leer()
        }
        return ev
    }

    private fun delCurso(d: Destino) = coleccion().whereEqualTo("docenteUid", d.docenteUid).get().result.documents
        .mapNotNull { vigente(it.reference)?.takeIf { ev -> ev.delDestino(d) }?.let { ev -> it.reference to ev } }
        .sortedByDescending { it.second["creadoEn"].enMillis() ?: 0L }

    private fun listar(d: Destino, uid: String) = delCurso(d).map { (ref, ev) ->
        if (d.alumno) ev.paraAlumno(ref, intentos(ref, uid).lastOrNull()?.let { vista(ref, ev, it) }) else ev.paraDocente(ref)
    }

    private fun pendientes(uid: String) = documento("usuarios", uid)
        .collection("pizarras").get().result.documents.flatMap { membresia ->
            val pizarra = documento("pizarras", membresia.id).leer() ?: return@flatMap emptyList()
            val d = deLaPizarra(pizarra)
            delCurso(d).filter { (ref, ev) -> ev["estado"] == "publicado" && intentos(ref, uid).isEmpty() }.map { (ref, ev) ->
                ev.paraAlumno(ref, null) + mapOf("pizarraId" to membresia.id, "docenteNombre" to nombreDe(d.docenteUid, ""))
            }
        }

    private fun crear(d: Destino, p: Pedido): Map<String, Any?> {
        if (d.alumno) throw falla(Code.PERMISSION_DENIED, "Solo el docente puede hacer esto.")
        val ref = coleccion().document()
        ref.escribir(mapOf(
            "docenteUid" to d.docenteUid, "institucion" to d.institucion, "turno" to d.turno, "division" to d.division,
            "asignatura" to (p.textoOpcional("asignatura") ?: d.asignatura), "titulo" to "", "duracionMinutos" to 30, "estado" to "borrador",
            "revision" to 0, "mostrarNotaAlEntregar" to true, "creadoEn" to System.currentTimeMillis(),
            "preguntas" to listOf(mapOf("id" to ref.id + "-1", "texto" to "", "opciones" to listOf("", ""), "correcta" to null, "peso" to 1.0, "mezclarOpciones" to false)),
        ))
        return ref.leer()!!.paraDocente(ref)
    }

    private fun revisar(ev: Map<String, Any?>, p: Pedido) {
        if ((p.datos["revision"] as? Number)?.toInt() != (ev["revision"] as Number).toInt()) {
            throw falla(Code.FAILED_PRECONDITION, "El evaluativo cambió en otro equipo. Volvé a abrirlo.")
        }
    }

    private fun guardar(ref: DocumentReference, ev: Map<String, Any?>, p: Pedido): Map<String, Any?> {
        val operacionId = p.texto("operacionId")
        if (ev["operacionId"] == operacionId) return ev.paraDocente(ref)
        revisar(ev, p)
        if (ev["estado"] !in setOf("borrador", "programado")) throw falla(Code.FAILED_PRECONDITION, "Este evaluativo ya no se puede editar.")
        val titulo = p.texto("titulo").take(120)
        val duracion = (p.datos["duracionMinutos"] as? Number)?.toInt()?.takeIf { it in 1..300 }
            ?: throw falla(Code.INVALID_ARGUMENT, "Elegí una duración de 1 a 300 minutos.")
        val enviadas = p.datos["preguntas"].comoMapas()
        if (enviadas.isEmpty() || enviadas.size > MAX_PREGUNTAS) throw falla(Code.INVALID_ARGUMENT, "Un evaluativo lleva de 1 a $MAX_PREGUNTAS preguntas.")
        val anteriores = ev["preguntas"].comoMapas().associateBy { it["id"] }
        val preguntas = enviadas.mapIndexed { i, pregunta ->
            val id = pregunta["id"] as? String ?: throw falla(Code.INVALID_ARGUMENT, "Falta el dato id.")
            val opciones = (pregunta["opciones"] as? List<*>).orEmpty().map { it as? String ?: "" }
            val correcta = (pregunta["correcta"] as? Number)?.toInt()
            val peso = (pregunta["peso"] as? Number)?.toDouble() ?: 1.0
            if ((pregunta["texto"] as? String).isNullOrBlank() || opciones.size !in 2..MAX_OPCIONES || opciones.any { it.isBlank() } ||
                correcta == null || correcta !in opciones.indices || peso !in 0.01..100.0
            ) throw falla(Code.INVALID_ARGUMENT, "Revisá la pregunta ${i + 1}.")
            val imagenRef = ref.collection("imagenes").document(id)
            val tieneImagen = when {
                !pregunta.containsKey("imagenBase64") -> anteriores[id]?.get("tieneImagen") == true
                pregunta["imagenBase64"] == null -> false.also { imagenRef.delete().result }
                else -> true.also { imagenRef.escribir(mapOf("base64" to pregunta["imagenBase64"])) }
            }
            mapOf("id" to id, "texto" to pregunta["texto"], "opciones" to opciones, "correcta" to correcta, "peso" to peso,
                "mezclarOpciones" to (pregunta["mezclarOpciones"] == true), "tieneImagen" to tieneImagen)
        }
        ref.update(mapOf(
            "titulo" to titulo, "duracionMinutos" to duracion, "mostrarNotaAlEntregar" to (p.datos["mostrarNotaAlEntregar"] != false),
            "preguntas" to preguntas, "revision" to (ev["revision"] as Number).toInt() + 1, "operacionId" to operacionId,
        )).result
        return ref.leer()!!.paraDocente(ref)
    }

    private fun cambiarEstado(ref: DocumentReference, ev: Map<String, Any?>, p: Pedido, desde: Set<String>, estado: String?, extra: Map<String, Any?>): Any {
        revisar(ev, p)
        if (ev["estado"] !in desde) throw falla(Code.FAILED_PRECONDITION, "El evaluativo cambió de estado. Actualizá la lista.")
        if (estado == "publicado" || estado == "programado") {
            if ((ev["revision"] as Number).toInt() == 0) throw falla(Code.FAILED_PRECONDITION, "Guardá el evaluativo antes de habilitarlo.")
        }
        ref.update(extra + listOfNotNull(estado?.let { "estado" to it }) + ("revision" to (ev["revision"] as Number).toInt() + 1)).result
        return mapOf("evaluativo" to vigente(ref)!!.paraDocente(ref))
    }

    private fun Map<String, Any?>.preguntas() = this["preguntas"].comoMapas()

    private fun Map<String, Any?>.resumen(ref: DocumentReference) = mapOf(
        "id" to ref.id, "titulo" to this["titulo"], "asignatura" to this["asignatura"], "duracionMinutos" to this["duracionMinutos"],
        "estado" to this["estado"], "revision" to this["revision"], "cantidadPreguntas" to preguntas().size,
        "habilitarEn" to this["habilitarEn"].enMillis(), "mostrarNotaAlEntregar" to this["mostrarNotaAlEntregar"],
        "notasPublicadasEn" to this["notasPublicadasEn"].enMillis(),
    )

    private fun Map<String, Any?>.paraDocente(ref: DocumentReference) = resumen(ref) + ("preguntas" to preguntas())

    private fun Map<String, Any?>.paraAlumno(ref: DocumentReference, intento: Map<String, Any?>?) = resumen(ref) + ("intento" to intento)

    private fun intentosDe(ref: DocumentReference) = ref.collection("intentos").get().result.documents.mapNotNull { it.data }

    private fun intentos(ref: DocumentReference, uid: String) =
        intentosDe(ref).filter { it["alumnoUid"] == uid }.sortedBy { (it["numeroIntento"] as Number).toInt() }

    private fun Map<String, Any?>.siguienteSinEmpezar(ref: DocumentReference) =
        ref.collection("intentos").document("${this["alumnoUid"]}_${(this["numeroIntento"] as Number).toInt() + 1}").leer() == null

    /** Grades an attempt from the stored correct options; the answers are indexes in the order the student saw. */
    private fun calificar(ev: Map<String, Any?>, intento: Map<String, Any?>): Map<String, Any?> {
        val respuestas = intento["respuestas"].comoMapa()
        val orden = intento["orden"].comoMapa()
        var aciertos = 0
        var obtenidos = 0.0
        var totales = 0.0
        for (pregunta in ev.preguntas()) {
            val peso = (pregunta["peso"] as Number).toDouble()
            totales += peso
            val elegida = (respuestas[pregunta["id"]] as? Number)?.toInt() ?: continue
            val original = (orden[pregunta["id"]] as? List<*>)?.getOrNull(elegida)?.let { (it as Number).toInt() } ?: elegida
            if (original == (pregunta["correcta"] as Number).toInt()) {
                aciertos++
                obtenidos += peso
            }
        }
        val nota = if (totales > 0) (obtenidos * 1000 / totales).roundToInt() / 100.0 else 0.0
        return mapOf("aciertos" to aciertos, "total" to ev.preguntas().size, "puntosObtenidos" to obtenidos, "puntosTotales" to totales, "nota" to nota)
    }

    /** The time limit is kept by the server clock: an attempt past it is closed with the answers it had. */
    private fun cerrarSiVencio(ref: DocumentReference, ev: Map<String, Any?>, intento: Map<String, Any?>): Boolean {
        if (intento["estado"] != "en-curso" || (intento["venceEn"] as Number).toLong() > System.currentTimeMillis()) return false
        ref.collection("intentos").document(intento["id"] as String).update(mapOf("estado" to "vencido") + calificar(ev, intento)).result
        return true
    }

    /** The attempt as the student sees it: grades only once shown at hand-in or published. */
    private fun vista(ref: DocumentReference, ev: Map<String, Any?>, intento: Map<String, Any?>): Map<String, Any?> {
        cerrarSiVencio(ref, ev, intento)
        val actual = ref.collection("intentos").document(intento["id"] as String).leer()!!
        val conNota = actual["estado"] != "en-curso" && (ev["mostrarNotaAlEntregar"] != false || ev["notasPublicadasEn"] != null)
        return mapOf(
            "estado" to actual["estado"], "venceEn" to actual["venceEn"], "numeroIntento" to actual["numeroIntento"],
            "reintentoHabilitado" to actual["reintentoHabilitado"],
            "respuestas" to actual["respuestas"].comoMapa().map { (id, opcion) -> mapOf("preguntaId" to id, "opcion" to opcion) },
        ) + if (conNota) listOf("aciertos", "total", "nota", "puntosObtenidos", "puntosTotales").associateWith { actual[it] } else emptyMap()
    }

    /** The questions in the attempt's option order, without the correct option unless [conCorrecta]. */
    private fun preguntasDelIntento(ev: Map<String, Any?>, intento: Map<String, Any?>, conCorrecta: Boolean): List<Map<String, Any?>> {
        val orden = intento["orden"].comoMapa()
        val respuestas = intento["respuestas"].comoMapa()
        return ev.preguntas().map { pregunta ->
            val indices = (orden[pregunta["id"]] as? List<*>)?.map { (it as Number).toInt() } ?: (pregunta["opciones"] as List<*>).indices.toList()
            val opciones = pregunta["opciones"] as List<*>
            mapOf("id" to pregunta["id"], "texto" to pregunta["texto"], "opciones" to indices.map { opciones[it] }, "peso" to pregunta["peso"],
                "tieneImagen" to pregunta["tieneImagen"], "respuesta" to respuestas[pregunta["id"]],
                "correcta" to if (conCorrecta) indices.indexOf((pregunta["correcta"] as Number).toInt()) else null)
        }
    }

    private fun intento(ref: DocumentReference, ev: Map<String, Any?>, uid: String, p: Pedido, accion: String): Any {
        val clave = p.texto("claveSesion")
        val numero = (p.datos["numeroIntento"] as? Number)?.toInt() ?: 1
        val ahora = System.currentTimeMillis()
        val previos = intentos(ref, uid)
        val intentoRef = ref.collection("intentos").document("${uid}_$numero")
        var intento = intentoRef.leer()
        if (intento == null) {
            val anterior = previos.lastOrNull()
            val permitido = if (anterior == null) numero == 1 && ev["estado"] == "publicado"
            else (anterior["numeroIntento"] as Number).toInt() == numero - 1 && anterior["reintentoHabilitado"] == true &&
                anterior["estado"] != "en-curso" && ev["notasPublicadasEn"] == null
            if (accion != "iniciar" || !permitido) {
                throw falla(Code.FAILED_PRECONDITION, "No podés comenzar este intento.", mapOf("motivo" to "intento-cambio"))
            }
            val orden = ev.preguntas().filter { it["mezclarOpciones"] == true }
                .associate { it["id"] as String to (it["opciones"] as List<*>).indices.shuffled() }
            intento = mapOf("id" to "${uid}_$numero", "alumnoUid" to uid, "nombre" to nombreDe(uid, ""), "numeroIntento" to numero,
                "estado" to "en-curso", "inicio" to ahora, "venceEn" to ahora + (ev["duracionMinutos"] as Number).toLong() * 60_000,
                "claveSesion" to clave, "respuestas" to emptyMap<String, Any>(), "orden" to orden, "reintentoHabilitado" to false)
            intentoRef.escribir(intento)
        } else if (intento["estado"] == "en-curso") {
            if (intento["claveSesion"] != clave) {
                throw falla(Code.FAILED_PRECONDITION, "Este intento está abierto en otro equipo.", mapOf("motivo" to "intento-cambio"))
            }
            if (!cerrarSiVencio(ref, ev, intento)) {
                val respuestas = intento["respuestas"].comoMapa().toMutableMap()
                p.datos["respuestas"].comoMapas().forEach {
                    val id = it["preguntaId"] as? String ?: return@forEach
                    val opcion = (it["opcion"] as? Number)?.toInt()
                    if (opcion == null) respuestas.remove(id) else respuestas[id] = opcion
                }
                val cambios = mapOf("respuestas" to respuestas) +
                    if (accion == "entregar") mapOf("estado" to "entregado", "entregadoEn" to ahora) + calificar(ev, intento + ("respuestas" to respuestas)) else emptyMap()
                intentoRef.update(cambios).result
            }
        }
        intento = intentoRef.leer()!!
        val vista = vista(ref, ev, intento)
        return mapOf("intento" to vista, "ahora" to ahora, "notasPublicadasEn" to ev["notasPublicadasEn"].enMillis(),
            "preguntas" to if (vista["estado"] == "en-curso") preguntasDelIntento(ev, intento, false) else emptyList())
    }

    private fun resolucion(ref: DocumentReference, ev: Map<String, Any?>, uid: String): Any {
        if (ev["notasPublicadasEn"] == null) throw falla(Code.FAILED_PRECONDITION, "La resolución estará disponible después de publicar las notas.")
        val intento = intentos(ref, uid).lastOrNull() ?: throw falla(Code.NOT_FOUND, "No rendiste este evaluativo.")
        return mapOf("intento" to vista(ref, ev, intento), "preguntas" to preguntasDelIntento(ev, intento, true))
    }

    private fun resultados(ref: DocumentReference, ev: Map<String, Any?>) = intentosDe(ref)
        .groupBy { it["alumnoUid"] }.values.map { it.maxBy { i -> (i["numeroIntento"] as Number).toInt() } }
        .map { intento ->
            cerrarSiVencio(ref, ev, intento)
            val actual = ref.collection("intentos").document(intento["id"] as String).leer()!!
            mapOf("alumnoUid" to actual["alumnoUid"], "nombre" to actual["nombre"], "estado" to actual["estado"], "venceEn" to actual["venceEn"],
                "numeroIntento" to actual["numeroIntento"], "reintentoHabilitado" to actual["reintentoHabilitado"]) +
                listOf("aciertos", "total", "nota", "puntosObtenidos", "puntosTotales").associateWith { actual[it] }
        }.sortedBy { it["nombre"] as? String }

    private fun imagen(ref: DocumentReference, p: Pedido, permitida: Boolean): Any {
        if (!permitida) throw falla(Code.PERMISSION_DENIED, "No podés ver esta imagen.")
        val base64 = ref.collection("imagenes").document(p.texto("preguntaId")).leer()?.get("base64") as? String
            ?: throw falla(Code.NOT_FOUND, "La imagen ya no existe.")
        return mapOf("imagenBase64" to base64)
    }
}
