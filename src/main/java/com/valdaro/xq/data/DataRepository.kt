/*
 * Declares the student data operations keyed by a user uid: creating, loading, searching and
 * updating alumno records, computing course statistics, seeding and purging sample students, and
 * building a course integrity token. Methods with bodies are defaults, so an implementation must
 * supply only the abstract ones.
 */
package com.valdaro.xq.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    fun getData(): Flow<List<String>>
    suspend fun createAlumno(uid: String, alumno: AlumnoRecord)
    suspend fun fetchStudentsWithPipeline(uid: String): List<AlumnoRecord>
    /**
     * Wraps the value under the key "definitiva" and delegates to updateAlumno, returning true
     * once that call completes; an exception from updateAlumno propagates instead of producing
     * false.
     */
    suspend fun saveNotaFinal(uid: String, alumno: AlumnoRecord, definitiva: String): Boolean {
        val cambios = mapOf("definitiva" to definitiva)
        updateAlumno(uid, alumno, cambios)
        return true
    }
    suspend fun searchStudentsWithPipeline(uid: String, queryText: String): List<AlumnoRecord>
    suspend fun updateAlumno(uid: String, alumno: AlumnoRecord, cambios: Map<String, Any>)
    suspend fun fetchCourseStatsWithPipeline(uid: String): CourseStats
    suspend fun purgeLegacyDummyStudents(uid: String)
    suspend fun seedSampleStudentsBatch(uid: String)
    fun getSampleStudents(): List<AlumnoRecord>
    fun generateCourseIntegrityToken(
        institucion: String,
        curso: String,
        materia: String,
        alumnos: List<AlumnoRecord>
    ): String
    /**
     * Defaults below do nothing, with fetchHierarchyData returning an empty HierarchySyncData.
     */
    suspend fun fetchHierarchyData(uid: String): HierarchySyncData = HierarchySyncData()
    suspend fun saveInstitucion(uid: String, record: InstitucionRecord) {}
    suspend fun saveTurno(uid: String, record: TurnoRecord) {}
    suspend fun saveDivision(uid: String, record: DivisionRecord) {}
    suspend fun saveAsignatura(uid: String, record: AsignaturaRecord) {}
    /**
     * Reports false unless an implementation overrides it.
     */
    suspend fun saveConfiguracionNotas(
        uid: String,
        record: AsignaturaRecord,
        campos: Set<String>,
        crear: Boolean
    ): Boolean = false
    /**
     * Reports true without saving anything unless overridden.
     */
    suspend fun saveEvaluaciones(
        uid: String,
        evaluacionId: String,
        cambios: List<Pair<AlumnoRecord, EvaluacionNota?>>
    ): Boolean = true
}
