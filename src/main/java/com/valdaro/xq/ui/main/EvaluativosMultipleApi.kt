/*
 * Wraps the Firebase callable function gestionarEvaluativoMultiple in us-central1 for listing,
 * editing, scheduling, taking and grading multiple-choice evaluations. Every request goes through
 * llamar, which merges the instance's target map, the action's own data and the action name, then
 * requires a map reply. Helpers map the reply fields to model objects. Most state-changing actions
 * also send the evaluation's revision.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import android.os.SystemClock

import com.google.firebase.functions.FirebaseFunctions

import kotlinx.coroutines.tasks.await

/**
 * destino is sent with every call; the secondary constructors choose between a course target and a
 * pizarra target.
 */
internal class EvaluativosMultipleApi(private val destino: Map<String, Any> = emptyMap()) {
    /**
     * Course fields and the subject are nested together under the single key "curso".
     */
    constructor(curso: CursoDestinoOption, asignatura: String) : this(
        mapOf("curso" to mapOf(
            "institucion" to curso.institucion,
            "turno" to curso.turno,
            "division" to curso.division,
            "asignatura" to asignatura
        ))
    )
    constructor(pizarraId: String) : this(mapOf("pizarraId" to pizarraId))

    /**
     * With Kotlin map plus, keys on the right replace keys on the left, so "accion" always wins
     * and datos can override destino. A null or non-map reply throws IllegalStateException with
     * the message shown.
     */
    private suspend fun llamar(accion: String, datos: Map<String, Any> = emptyMap()): Map<*, *> =
        FirebaseFunctions.getInstance("us-central1")
            .getHttpsCallable("gestionarEvaluativoMultiple")
            .call(destino + datos + ("accion" to accion))
            .await()
            .data as? Map<*, *> ?: error("La respuesta del servidor no es válida.")

    suspend fun listar(): List<EvaluativoMultiple> =
        llamar("listar").filas("evaluativos").map { it.evaluativo() }

    suspend fun listarPendientes(): List<EvaluativoPendienteMultiple> =
        llamar("listarPendientes").filas("pendientes").map {
            // Missing or non-string fields become empty strings through texto.
            EvaluativoPendienteMultiple(it.texto("pizarraId"), it.texto("docenteNombre"), it.evaluativo())
        }

    suspend fun obtener(id: String): EvaluativoMultiple = evaluar("obtener", id)
    /**
     * operacionId and the imagenes map are sent as given; each question builds its own payload
     * from imagenes.
     */
    suspend fun guardar(evaluativo: EvaluativoMultiple, operacionId: String, imagenes: Map<String, String?>): EvaluativoMultiple =
        evaluar("guardar", evaluativo.id, mapOf("titulo" to evaluativo.titulo, "asignatura" to evaluativo.asignatura,
            "duracionMinutos" to evaluativo.duracionMinutos, "mostrarNotaAlEntregar" to evaluativo.mostrarNotaAlEntregar,
            "revision" to evaluativo.revision, "operacionId" to operacionId,
            "preguntas" to evaluativo.preguntas.map { it.datosParaGuardar(imagenes) }))
    suspend fun publicar(evaluativo: EvaluativoMultiple) = evaluar("publicar", evaluativo.id, mapOf("revision" to evaluativo.revision))
    suspend fun programar(evaluativo: EvaluativoMultiple, habilitarEn: Long) =
        evaluar("programar", evaluativo.id, mapOf("revision" to evaluativo.revision, "habilitarEn" to habilitarEn))
    suspend fun quitarProgramacion(evaluativo: EvaluativoMultiple) = evaluar("quitarProgramacion", evaluativo.id, mapOf("revision" to evaluativo.revision))
    suspend fun cerrar(evaluativo: EvaluativoMultiple) = evaluar("cerrar", evaluativo.id, mapOf("revision" to evaluativo.revision))
    suspend fun publicarNotas(evaluativo: EvaluativoMultiple) = evaluar("publicarNotas", evaluativo.id, mapOf("revision" to evaluativo.revision))

    /**
     * evaluativoId is added after datos, so it replaces any same key in datos; the reply must hold
     * an "evaluativo" object.
     */
    private suspend fun evaluar(accion: String, id: String, datos: Map<String, Any> = emptyMap()): EvaluativoMultiple =
        llamar(accion, datos + ("evaluativoId" to id)).objeto("evaluativo").evaluativo()

    /**
     * No evaluativoId is sent; the new evaluation is read from the reply's "evaluativo" field.
     */
    suspend fun crear(asignatura: String) = evaluativo(llamar("crear", mapOf("asignatura" to asignatura)))
    /**
     * The reply is ignored; only a failed call surfaces, as an exception.
     */
    suspend fun eliminar(evaluativo: EvaluativoMultiple) { llamar("eliminar", mapOf("evaluativoId" to evaluativo.id, "revision" to evaluativo.revision)) }
    suspend fun reabrir(evaluativo: EvaluativoMultiple) = evaluar("reabrir", evaluativo.id, mapOf("revision" to evaluativo.revision))
    suspend fun autocalificar(evaluativo: EvaluativoMultiple, resultados: ResultadosEvaluativoMultiple) {
        // Sends the uid of every attempt in resultados; the reply is ignored.
        llamar("autocalificar", mapOf("evaluativoId" to evaluativo.id, "alumnos" to resultados.intentos.map { it.uid }))
    }
    /**
     * Makes two calls in sequence, so the returned results already reflect the enabled retry.
     */
    suspend fun habilitarReintento(evaluativo: EvaluativoMultiple, resultado: ResultadoMultiple): ResultadosEvaluativoMultiple {
        cambiarReintento(evaluativo.id, resultado, true)
        return resultados(evaluativo)
    }
    /**
     * Costs two calls: it fetches the evaluation first, then its results.
     */
    suspend fun resultados(id: String) = resultados(obtener(id))
    private fun evaluativo(datos: Map<*, *>) = datos.objeto("evaluativo").evaluativo()

    suspend fun resultados(evaluativo: EvaluativoMultiple): ResultadosEvaluativoMultiple {
        val datos = llamar("resultados", mapOf("evaluativoId" to evaluativo.id))
        return ResultadosEvaluativoMultiple(
            when (val actualizado = datos["evaluativo"]) {
                is Map<*, *> -> actualizado.evaluativo()
                else -> evaluativo
            },
            datos.filas("resultados").map { ResultadoMultiple(it.texto("alumnoUid"), it.texto("nombre"), it.intento()) }
        )
    }
    suspend fun cambiarReintento(evaluativoId: String, resultado: ResultadoMultiple, habilitar: Boolean) {
        // The flag picks the action; the attempt number identifies which attempt the change
        // targets.
        llamar(if (habilitar) "habilitarReintento" else "cancelarReintento", mapOf(
            "evaluativoId" to evaluativoId, "alumnoUid" to resultado.uid, "numeroIntento" to resultado.intento.numeroIntento
        ))
    }

    suspend fun resolucion(id: String): ResolucionMultiple {
        val datos = llamar("resolucion", mapOf("evaluativoId" to id))
        return ResolucionMultiple(datos.objeto("intento").intento(), datos.filas("preguntas").map { it.preguntaMultiple() })
    }

    /**
     * When respuesta is given, it is sent as a one-element "respuestas" list; its option may be
     * null.
     */
    suspend fun intento(accion: String, id: String, clave: String, numeroIntento: Int, respuesta: Pair<String, Int?>? = null): RespuestaIntentoMultiple {
        val datos = buildMap<String, Any> {
            put("evaluativoId", id); put("claveSesion", clave); put("numeroIntento", numeroIntento)
            respuesta?.let { put("respuestas", listOf(mapOf("preguntaId" to it.first, "opcion" to it.second))) }
        }
        // Momento local en que se hace la solicitud
        val lector = SystemClock.elapsedRealtime()
        val respuesta = llamar(accion, datos)
        // The server's "ahora" value is paired with the elapsedRealtime reading taken before the
        // call. That clock counts from boot and is unaffected by wall-clock changes.
        return RespuestaIntentoMultiple(
            respuesta.objeto("intento").intento(), respuesta.largo("ahora"), lector,
            respuesta.filas("preguntas").map { it.preguntaMultiple() }, respuesta.largoONulo("notasPublicadasEn")
        )
    }

    suspend fun imagen(id: String, preguntaId: String, clave: String?): Bitmap? {
        val datos = mapOf("evaluativoId" to id, "preguntaId" to preguntaId)
        // claveSesion is added only when a key is supplied.
        val respuesta = llamar("imagen", if (clave == null) datos else datos + ("claveSesion" to clave))
        return decodificarImagenMultiple(respuesta.texto("imagenBase64"))
    }

}

/**
 * Returns an empty string for a missing, null or non-string value; for example, the number 5 gives
 * "".
 */
private fun Map<*, *>.texto(campo: String): String = this[campo] as? String ?: ""
