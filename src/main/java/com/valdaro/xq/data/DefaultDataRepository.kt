/*
 * Reads and writes a teacher's student, hierarchy and grading documents in the Firestore database
 * named default, returning empty lists, defaults or false when the database or a call fails
 * instead of throwing. Every Firestore method first reads the lazily created db handle and returns
 * at once if it is null. Document references come from docFor, which picks a shared space path
 * when a record carries espacioId and the user's own path otherwise. Student reads pass each
 * document through mapStudentDocument, and every write adds an updatedAt string from nowIsoString.
 * Several methods rethrow CancellationException from their catch blocks so that coroutine
 * cancellation still reaches the caller.
 */
package com.valdaro.xq.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.pipeline.AggregateFunction
import com.google.firebase.firestore.pipeline.Expression
import com.google.firebase.firestore.pipeline.Ordering
import com.google.firebase.firestore.pipeline.SearchStage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

/**
 * Implementación por defecto del [DataRepository].
 *
 * Usa `FirebaseFirestore.getInstance("default")` (la BD nombrada `default`).
 */
class DefaultDataRepository : DataRepository {

    /**
     * Created on first access. If getInstance throws, the handle stays null and every Firestore
     * method falls back to its empty, default or false result rather than failing.
     */
    private val db: FirebaseFirestore? by lazy {
        runCatching { FirebaseFirestore.getInstance("default") }.getOrNull()
    }

    /**
     * Emits one fixed two-item list and completes without touching Firestore.
     */
    override fun getData(): Flow<List<String>> = flow {
        emit(listOf("DataItem A", "DataItem B"))
    }

    override fun getSampleStudents(): List<AlumnoRecord> = emptyList()

    // ── Helpers internos ─────────────────────────────────────────

    /**
     * Resuelve el documento donde leer/escribir: con `espacioId` va bajo
     * `espacios/{espacioId}`, sin él bajo la ruta personal del docente.
     */
    private fun docFor(
        firestore: FirebaseFirestore,
        uid: String,
        kind: String,
        id: String,
        espacioId: String?
    ): DocumentReference = if (espacioId != null) {
        // A shared space path ignores uid entirely, so two teachers saving the same kind and id
        // under one espacioId write the same document.
        firestore.collection("espacios").document(espacioId).collection(kind).document(id)
    } else {
        firestore.collection("usuarios").document(uid).collection(kind).document(id)
    }

    /**
     * Borra del docente los alumnos ficticios cuyos ids están en
     * [LEGACY_DUMMY_IDS]. Los errores se ignoran.
     */
    override suspend fun purgeLegacyDummyStudents(uid: String) {
        // With no database there is nothing to delete, so the method returns silently.
        val firestore = db ?: return
        // Failures are swallowed here, including cancellation, because purging is best effort.
        runCatching {
            // One batch deletes all listed ids together. Deleting an id that does not exist is not
            // an error in Firestore, so the batch succeeds even when none of the dummy students
            // remain.
            val batch = firestore.batch()
            val collection = firestore.collection("usuarios").document(uid).collection("alumnos")
            LEGACY_DUMMY_IDS.forEach { id ->
                batch.delete(collection.document(id))
            }
            batch.commit().await()
        }
    }

    /**
     * Tries the pipeline query first and uses a plain ordered query as a fallback. Both paths map
     * documents through mapStudentDocument, so filtering and defaults match.
     */
    override suspend fun fetchStudentsWithPipeline(uid: String): List<AlumnoRecord> {
        val firestore = db ?: return emptyList()

        // Intento 1: Pipeline con define + addFields + Expression.constant
        val pipelineResult = runCatching {
            // define binds docenteUid to the uid, so the nested pipeline can match the usuarios
            // document whose id equals it and attach its displayName, email and photoURL as
            // docenteProfile.
            val snapshot = firestore.pipeline()
                .collection("usuarios/$uid/alumnos")
                .define(
                    Expression.constant(uid).alias("docenteUid"),
                    Expression.field("asisTot").alias("asistenciaActual")
                )
                .addFields(
                    firestore.pipeline()
                        .collection("usuarios")
                        .where(
                            Expression.field("__name__").documentId()
                                .equal(Expression.variable("docenteUid"))
                        )
                        .select(
                            Expression.field("displayName"),
                            Expression.field("email"),
                            Expression.field("photoURL")
                        )
                        .toScalarExpression()
                        .alias("docenteProfile")
                )
                .sort(Ordering.ascending("nombre"))
                .execute()
                .await()

            // mapNotNull drops documents that mapStudentDocument rejects, namely legacy dummy ids
            // and entries without a nombre.
            snapshot.results.mapNotNull { result ->
                mapStudentDocument(result.id, result.data)
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

        // An empty pipeline result also triggers the fallback, not only a failure, so a pipeline
        // that returns nothing still gets a second attempt through the plain query.
        if (!pipelineResult.isNullOrEmpty()) return pipelineResult

        // Fallback: consulta directa a la colección
        return runCatching {
            // The fallback sorts on nombre. Firestore orderBy leaves out documents that lack that
            // field, and mapStudentDocument would reject them anyway.
            val snapshot = firestore.collection("usuarios")
                .document(uid)
                .collection("alumnos")
                .orderBy("nombre")
                .get()
                .await()

            // A snapshot with null data becomes an empty map, which mapStudentDocument then
            // rejects because nombre is missing.
            snapshot.documents.mapNotNull { doc ->
                mapStudentDocument(doc.id, doc.data ?: emptyMap())
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    }

    /**
     * Normaliza el mapa `asistenciaPorFecha` leído de Firestore. Solo
     * conserva entradas con fecha y estado no vacíos; el estado se pasa
     * a mayúsculas.
     */
    private fun parseAttendanceByDate(raw: Any?): Map<String, String> {
        // Any non-map value, including null, yields an empty map.
        val map = raw as? Map<*, *> ?: return emptyMap()
        // Example: an entry with key " k " and value " p " becomes k to P, while an entry whose
        // value is blank or not a string is dropped. If trimmed keys collide, toMap keeps the last
        // one.
        return map.entries.mapNotNull { (key, value) ->
            val date = (key as? String)?.trim().orEmpty()
            val state = (value as? String)?.trim()?.uppercase().orEmpty()
            if (date.isNotEmpty() && state.isNotEmpty()) date to state else null
        }.toMap()
    }

    /**
     * Convierte los datos de un documento de alumno en un [AlumnoRecord];
     * devuelve null si el id es ficticio o no hay nombre.
     */
    private fun mapStudentDocument(docId: String?, map: Map<String, Any?>): AlumnoRecord? {
        // A null docId skips this check and falls through to a slug id built from the name.
        if (docId != null && docId in LEGACY_DUMMY_IDS) return null
        // Only a missing or non-string nombre rejects the document. A whitespace-only name trims
        // to an empty string and is kept.
        val nombre = (map["nombre"] as? String)?.trim() ?: return null
        // Defaults for missing fields: dni becomes S/D, asisMat becomes a dash, asisTot becomes
        // 100, and the text fields become empty strings. A numeric asisTot such as 87.6 is
        // truncated to 87 by toInt.
        return AlumnoRecord(
            id = docId ?: makeSlug(nombre),
            dni = normalizeDni(map["dni"] as? String ?: "S/D"),
            nombre = nombre,
            asisMat = (map["asisMat"] as? String) ?: "-",
            asisTot = (map["asisTot"] as? Number)?.toInt() ?: 100,
            definitiva = parseDefinitiva(map["definitiva"]),
            institucion = map["institucion"] as? String ?: "",
            turno = map["turno"] as? String ?: "",
            division = map["division"] as? String ?: "",
            curso = map["curso"] as? String ?: "",
            materia = map["materia"] as? String ?: "",
            asistenciaPorFecha = parseAttendanceByDate(map["asistenciaPorFecha"]),
            evaluaciones = parseEvaluaciones(map["evaluaciones"])
        )
    }

    /**
     * Full-text search over the teacher's students. A blank query returns the normal full list
     * through fetchStudentsWithPipeline instead of searching.
     */
    override suspend fun searchStudentsWithPipeline(
        uid: String,
        queryText: String
    ): List<AlumnoRecord> {
        // Trimming first means a query of only spaces counts as blank.
        val trimmed = queryText.trim()
        if (trimmed.isEmpty()) return fetchStudentsWithPipeline(uid)

        val firestore = db ?: return emptyList()

        return try {
            // Results are ranked by match score, best first, and capped at 50 documents.
            val snapshot = firestore.pipeline()
                .collection("usuarios/$uid/alumnos")
                .search(
                    SearchStage.withQuery(Expression.documentMatches(trimmed))
                        .withSort(Expression.score().descending())
                )
                .limit(50)
                .execute()
                .await()

            snapshot.results.mapNotNull { result ->
                val docId = result.id
                // Applies the same dummy id and nombre rules as mapStudentDocument, but builds the
                // record inline here.
                if (docId != null && docId in LEGACY_DUMMY_IDS) return@mapNotNull null
                val data = result.data
                val nombre = (data["nombre"] as? String)?.trim() ?: return@mapNotNull null
                AlumnoRecord(
                    id = docId ?: makeSlug(nombre),
                    dni = normalizeDni(data["dni"] as? String ?: "S/D"),
                    nombre = nombre,
                    asisMat = (data["asisMat"] as? String) ?: "-",
                    asisTot = (data["asisTot"] as? Number)?.toInt() ?: 100,
                    definitiva = (data["definitiva"] as? String) ?: "S/C",
                    institucion = data["institucion"] as? String ?: "",
                    turno = data["turno"] as? String ?: "",
                    division = data["division"] as? String ?: "",
                    curso = data["curso"] as? String ?: "",
                    materia = data["materia"] as? String ?: ""
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops; any other error yields an
            // empty list.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Counts the students and averages asisTot in one server-side aggregation.
     */
    override suspend fun fetchCourseStatsWithPipeline(uid: String): CourseStats {
        val firestore = db ?: return CourseStats()
        return try {
            val snapshot = firestore.pipeline()
                .collection("usuarios/$uid/alumnos")
                .aggregate(
                    AggregateFunction.countAll().alias("totalAlumnos"),
                    AggregateFunction.average("asisTot").alias("promedioAsistencia")
                )
                .execute()
                .await()

            // Ungrouped aggregation yields a single row. If the row or a value is missing, the
            // stats fall back to 0 and 0.0. alumnosConDni and alumnosSinDni stay 0 here.
            val result = snapshot.results.firstOrNull()
            CourseStats(
                totalAlumnos = (result?.data?.get("totalAlumnos") as? Number)?.toInt() ?: 0,
                promedioAsistencia = (result?.data?.get("promedioAsistencia") as? Number)?.toDouble() ?: 0.0
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CourseStats()
        }
    }

    /**
     * set with merge creates the document if it is missing and otherwise overwrites only the
     * fields in the map, leaving other stored fields untouched.
     */
    override suspend fun createAlumno(uid: String, alumno: AlumnoRecord) {
        val firestore = db ?: return
        runCatching {
            docFor(firestore, uid, "alumnos", alumno.id, alumno.espacioId)
                .set(
                    alumno.toFirestoreMap() + mapOf("updatedAt" to nowIsoString()),
                    SetOptions.merge()
                )
                .await()
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Any result of guardarCambiosAlumno is discarded here, so callers get no success signal.
     */
    override suspend fun updateAlumno(uid: String, alumno: AlumnoRecord, cambios: Map<String, Any>) {
        guardarCambiosAlumno(uid, alumno, cambios)
    }

    /**
     * Writes only the definitiva field plus updatedAt, and returns whether Firestore accepted the
     * write.
     */
    override suspend fun saveNotaFinal(uid: String, alumno: AlumnoRecord, definitiva: String): Boolean =
        guardarCambiosAlumno(uid, alumno, mapOf("definitiva" to definitiva))

    /**
     * Aplica `cambios` al documento del alumno. Devuelve `true` solo si se
     * pudo persistir; una cancelación se propaga.
     */
    private suspend fun guardarCambiosAlumno(
        uid: String,
        alumno: AlumnoRecord,
        cambios: Map<String, Any>
    ): Boolean {
        // Firestore update fails when the document does not exist, so this path returns false for
        // a student that was never created.
        val firestore = db ?: return false
        val resultado = runCatching {
            docFor(firestore, uid, "alumnos", alumno.id, alumno.espacioId)
                .update(cambios + mapOf("updatedAt" to nowIsoString()))
                .await()
        }
        // Rethrowing cancellation keeps it from being reported as a plain false result.
        resultado.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return resultado.isSuccess
    }

    /**
     * Sets or clears one evaluation entry for many students. A null EvaluacionNota deletes that
     * entry from the student's evaluaciones map.
     */
    override suspend fun saveEvaluaciones(
        uid: String,
        evaluacionId: String,
        cambios: List<Pair<AlumnoRecord, EvaluacionNota?>>
    ): Boolean {
        val firestore = db ?: return false
        return runCatching {
            // FieldPath.of treats evaluacionId as a single key, so an id containing dots is not
            // split into nested fields.
            val campo = FieldPath.of("evaluaciones", evaluacionId)
            // Firestore allows at most 500 writes per batch; chunks of 400 stay under that.
            // Example: 950 changes commit as batches of 400, 400 and 150, one after another. If a
            // later batch fails, the earlier ones stay committed and the method returns false.
            cambios.chunked(400).forEach { lote ->
                val batch = firestore.batch()
                lote.forEach { (alumno, evaluacion) ->
                    val ref = docFor(firestore, uid, "alumnos", alumno.id, alumno.espacioId)
                    val valor: Any = evaluacion?.toFirestoreMap() ?: FieldValue.delete()
                    batch.update(
                        ref,
                        campo, valor,
                        "updatedAt", nowIsoString()
                    )
                }
                // Each batch is atomic on its own. A single missing student document makes its
                // whole batch of updates fail.
                batch.commit().await()
            }
            true
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    }

    override suspend fun seedSampleStudentsBatch(uid: String) {
        // No-op: no se siembran alumnos de ejemplo.
    }

    // ── Jerarquía ────────────────────────────────────────────────

    override suspend fun fetchHierarchyData(uid: String): HierarchySyncData {
        // Reads the four hierarchy collections one after another. A failure in one collection
        // leaves only that list empty, and the others still load.
        val firestore = db ?: return HierarchySyncData()
        val root = firestore.collection("usuarios").document(uid)

        val instituciones = runCatching {
            // Documents with a blank or missing nombre are skipped. A missing nivel gets the
            // default level string.
            root.collection("instituciones").get().await().documents.mapNotNull { doc ->
                val nombre = (doc.getString("nombre") ?: "").trim()
                if (nombre.isEmpty()) null
                else InstitucionRecord(
                    id = doc.id,
                    nombre = nombre,
                    nivel = doc.getString("nivel") ?: "Secundario - Común"
                )
            }
        }.getOrDefault(emptyList())

        val turnos = runCatching {
            root.collection("turnos").get().await().documents.mapNotNull { doc ->
                val nombre = (doc.getString("nombre") ?: "").trim()
                if (nombre.isEmpty()) null
                else TurnoRecord(
                    id = doc.id,
                    nombre = nombre,
                    institucion = doc.getString("institucion") ?: ""
                )
            }
        }.getOrDefault(emptyList())

        val divisiones = runCatching {
            root.collection("divisiones").get().await().documents.mapNotNull { doc ->
                val nombre = (doc.getString("nombre") ?: "").trim()
                if (nombre.isEmpty()) null
                else DivisionRecord(
                    id = doc.id,
                    nombre = nombre,
                    institucion = doc.getString("institucion") ?: "",
                    turno = doc.getString("turno") ?: ""
                )
            }
        }.getOrDefault(emptyList())

        // Parsing is delegated to parseAsignatura, which may also return null to skip a document.
        val asignaturas = runCatching {
            root.collection("asignaturas").get().await().documents.mapNotNull { doc ->
                parseAsignatura(doc.id, doc.data ?: emptyMap())
            }
        }.getOrDefault(emptyList())

        return HierarchySyncData(
            instituciones = instituciones,
            turnos = turnos,
            divisiones = divisiones,
            asignaturas = asignaturas
        )
    }

    override suspend fun saveInstitucion(uid: String, record: InstitucionRecord) {
        val firestore = db ?: return
        // Errors, including cancellation, are swallowed here, and the caller is not told whether
        // the save succeeded.
        runCatching {
            docFor(firestore, uid, "instituciones", record.id, record.espacioId)
                .set(
                    record.toFirestoreMap() + mapOf("updatedAt" to nowIsoString()),
                    SetOptions.merge()
                )
                .await()
        }
    }

    override suspend fun saveTurno(uid: String, record: TurnoRecord) {
        val firestore = db ?: return
        runCatching {
            docFor(firestore, uid, "turnos", record.id, record.espacioId)
                .set(
                    record.toFirestoreMap() + mapOf("updatedAt" to nowIsoString()),
                    SetOptions.merge()
                )
                .await()
        }
    }

    override suspend fun saveDivision(uid: String, record: DivisionRecord) {
        val firestore = db ?: return
        runCatching {
            docFor(firestore, uid, "divisiones", record.id, record.espacioId)
                .set(
                    record.toFirestoreMap() + mapOf("updatedAt" to nowIsoString()),
                    SetOptions.merge()
                )
                .await()
        }
    }

    override suspend fun saveAsignatura(uid: String, record: AsignaturaRecord) {
        val firestore = db ?: return
        runCatching {
            // Se escribe sin el mapa `configuracionNotas`, que se guarda aparte
            // vía [saveConfiguracionNotas]; así no se pisa esa configuración.
            docFor(firestore, uid, "asignaturas", record.id, record.espacioId)
                .set(
                    record.toFirestoreMap().minus("configuracionNotas") + mapOf("updatedAt" to nowIsoString()),
                    SetOptions.merge()
                )
                .await()
        }
    }

    /**
     * Writes only the grading-configuration keys listed in campos, and returns true only if
     * Firestore accepted the write.
     */
    override suspend fun saveConfiguracionNotas(
        uid: String,
        record: AsignaturaRecord,
        campos: Set<String>,
        crear: Boolean
    ): Boolean {
        val firestore = db ?: return false
        val ref = docFor(firestore, uid, "asignaturas", record.id, record.espacioId)
        // Example: with configuracionNotas {a: 1, b: 2} and campos {a}, filtrado is {a: 1}. An
        // empty campos leaves only updatedAt to write.
        val filtrado = record.configuracionNotas.toFirestoreMap().filterKeys { it in campos }
        val updatedAt = "updatedAt" to nowIsoString()
        val resultado = runCatching {
            if (crear) {
                // Documento nuevo: se escribe la asignatura completa con la configuración filtrada.
                val mapa = record.toFirestoreMap() + ("configuracionNotas" to filtrado) + updatedAt
                // A merge set merges nested maps, so configuration keys already stored but not
                // listed in campos survive.
                ref.set(mapa, SetOptions.merge()).await()
            } else {
                // Actualizar solo los campos elegidos, con rutas `configuracionNotas.<campo>`.
                val updates = filtrado.mapKeys { (clave, _) -> "configuracionNotas.$clave" } +
                    updatedAt
                // Dotted paths update single keys inside configuracionNotas; with filtrado {a: 1}
                // only configuracionNotas.a changes. update fails if the document does not exist,
                // in which case the method returns false.
                ref.update(updates).await()
            }
        }
        resultado.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        return resultado.isSuccess
    }

    // ── Integridad ───────────────────────────────────────────────

    /**
     * Genera un token determinístico a partir del curso y su lista de alumnos.
     *
     * Token = SHA-256(institucion || curso || materia || alumnos)[:12], en mayúsculas.
     */
    override fun generateCourseIntegrityToken(
        institucion: String,
        curso: String,
        materia: String,
        alumnos: List<AlumnoRecord>
    ): String {
        // Trimming and uppercasing make the token ignore case and surrounding spaces in these
        // three fields.
        val inst = institucion.trim().uppercase()
        val cur = curso.trim().uppercase()
        val mat = materia.trim().uppercase()
        // Each student contributes id:dni:NOMBRE joined by semicolons, and the DNI is normalized
        // again. The token therefore depends on list order, and reordering the same students
        // changes it.
        val payload = alumnos.joinToString(";") { "${it.id}:${normalizeDni(it.dni)}:${it.nombre.uppercase()}" }
        val input = "$inst||$cur||$mat||$payload"
        // The input is encoded as UTF-8 bytes before hashing, and each digest byte becomes two
        // lowercase hex digits.
        val hex = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Keeps the first 12 hex digits, 48 bits of the digest, in uppercase.
        return hex.take(12).uppercase()
    }

    private fun nowIsoString(): String {
        // A new formatter is built on each call because SimpleDateFormat is not safe to share
        // across threads. The pattern yields UTC milliseconds with a literal Z suffix.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    // ── Datos de ejemplo ─────────────────────────────────────────

    companion object {

        /**
         * Lowercases the name, then turns each run of characters outside a to z and 0 to 9 into
         * one hyphen and trims the edge hyphens. Example: José Pérez becomes jos-p-rez, because
         * accented letters fall outside the class.
         */
        fun makeSlug(nombre: String): String =
            nombre.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

        /**
         * Keeps only the digits and accepts 7 to 9 of them. Example: 12.345.678 gives 12345678,
         * while 123 or a null value gives S/D. Passing S/D back in also yields S/D.
         */
        fun normalizeDni(raw: String?): String {
            val digits = (raw ?: "").replace(Regex("[^0-9]"), "")
            return if (digits.length in 7..9) digits else "S/D"
        }

        /**
         * IDs de alumnos ficticios: se excluyen al leer y se borran en
         * [purgeLegacyDummyStudents].
         */
        val LEGACY_DUMMY_IDS = setOf(
            "alumno-ficticio-01", "alumno-ficticio-02", "alumno-ficticio-03",
            "alumno-ficticio-04", "alumno-ficticio-05", "alumno-ficticio-06",
            "alumno-ficticio-07", "alumno-ficticio-08",
            "alumno-ficticio-09", "alumno-ficticio-10", "alumno-ficticio-11",
            "alumno-ficticio-12", "alumno-ficticio-13", "alumno-ficticio-14",
            "alumno-ficticio-15", "alumno-ficticio-16", "alumno-ficticio-17"
        )

        /** Alumnos de ejemplo: lista vacía. */
        val SAMPLE_STUDENTS: List<AlumnoRecord> = emptyList()
    }
}
