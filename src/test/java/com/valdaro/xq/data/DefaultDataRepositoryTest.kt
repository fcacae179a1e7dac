package com.valdaro.xq.data

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultDataRepositoryTest {
    private val repo = DefaultDataRepository()
    private val uid = "docente-1"

    @Before
    fun limpiar() = FirebaseFirestore.resetForTests()

    private fun alumno(id: String, nombre: String, dni: String = "12.345.678") =
        AlumnoRecord(id = id, dni = dni, nombre = nombre, institucion = "Normal 1", division = "3° B")

    @Test
    fun studentsAreCreatedFetchedByNameAndSearched() = runBlocking {
        repo.createAlumno(uid, alumno("b", "Zárate, Luis"))
        repo.createAlumno(uid, alumno("a", "Acosta, Ana", dni = "1234"))
        // This record is left out of the listing below, which holds only two names.
        repo.createAlumno(uid, alumno("alumno-ficticio-01", "Ficticio"))

        val todos = repo.fetchStudentsWithPipeline(uid)
        // Results come sorted by name, Acosta before Zárate, whatever the creation order.
        assertEquals(listOf("Acosta, Ana", "Zárate, Luis"), todos.map { it.nombre })
        // The DNI 1234 comes back as S/D, while 12.345.678 loses its dots.
        assertEquals(listOf("S/D", "12345678"), todos.map { it.dni })

        // Search matches part of the name regardless of case. A blank query returns the same two
        // students as the full listing.
        assertEquals(listOf("b"), repo.searchStudentsWithPipeline(uid, "luis").map { it.id })
        assertEquals(2, repo.searchStudentsWithPipeline(uid, "  ").size)
        repo.purgeLegacyDummyStudents(uid)
        // After the purge, the course stats count the two named students.
        assertEquals(2, repo.fetchCourseStatsWithPipeline(uid).totalAlumnos)
    }

    @Test
    fun finalGradeAndEvaluationsAreSavedAndANullNoteDeletesTheGrade() = runBlocking {
        val ana = alumno("a", "Acosta, Ana")
        // Saving a grade for a student not yet created returns false.
        assertFalse(repo.saveNotaFinal(uid, ana, "8"))
        repo.createAlumno(uid, ana)
        assertTrue(repo.saveNotaFinal(uid, ana, "8"))

        val nota = EvaluacionNota("Prueba 1", "2026-05-04", "1", 7.5)
        // The evaluation is stored under the key ev.1, and it is read back as one map key despite
        // the dot.
        assertTrue(repo.saveEvaluaciones(uid, "ev.1", listOf(ana to nota)))
        var guardada = repo.fetchStudentsWithPipeline(uid).single()
        assertEquals("8", guardada.definitiva)
        assertEquals(7.5, guardada.evaluaciones.getValue("ev.1").nota, 0.0)

        // Pairing the student with null removes that evaluation, leaving the map empty rather than
        // holding a null note.
        assertTrue(repo.saveEvaluaciones(uid, "ev.1", listOf(ana to null)))
        guardada = repo.fetchStudentsWithPipeline(uid).single()
        assertTrue(guardada.evaluaciones.isEmpty())
    }

    @Test
    fun hierarchyIsSavedAndFetchedAndSharedRecordsStayInTheirSpace() = runBlocking {
        repo.saveInstitucion(uid, InstitucionRecord("i1", "Normal 1", nivel = "Primario"))
        // An institution whose name is blank is not returned by the fetch.
        repo.saveInstitucion(uid, InstitucionRecord("i2", "  "))
        repo.saveTurno(uid, TurnoRecord("t1", "Mañana", institucion = "Normal 1"))
        repo.saveDivision(uid, DivisionRecord("d1", "3° B", "Normal 1", "Mañana"))
        repo.saveAsignatura(uid, AsignaturaRecord("m1", "Historia", "Normal 1", "Mañana", "3° B"))
        // With an espacioId the subject is written under espacios/esp-1 rather than the teacher's
        // list, so only Historia appears below.
        repo.saveAsignatura(uid, AsignaturaRecord("m2", "Arte", espacioId = "esp-1"))

        val datos = repo.fetchHierarchyData(uid)
        assertEquals(listOf(InstitucionRecord("i1", "Normal 1", "Primario")), datos.instituciones)
        assertEquals(listOf("Mañana"), datos.turnos.map { it.nombre })
        assertEquals(listOf("3° B"), datos.divisiones.map { it.nombre })
        assertEquals(listOf("Historia"), datos.asignaturas.map { it.nombre })
        assertTrue(
            FirebaseFirestore.getInstance("default").collection("espacios").document("esp-1")
                .collection("asignaturas").document("m2").get().result.exists()
        )
    }

    @Test
    fun integrityTokenNormalizesDniAndDependsOnOrder() {
        val ana = alumno("a", "Acosta, Ana", dni = "12.345.678")
        val luis = alumno("b", "Zárate, Luis", dni = "23456789")
        // A leading space, case, a trailing space and the dots of a DNI do not change the token,
        // which is 12 uppercase hex digits. Swapping the two students does change it.
        val token = repo.generateCourseIntegrityToken(" Normal 1", "3° B", "Historia", listOf(ana, luis))
        assertTrue(Regex("[0-9A-F]{12}").matches(token))
        assertEquals(
            token,
            repo.generateCourseIntegrityToken("NORMAL 1", "3° b ", "historia", listOf(ana.copy(dni = "12345678"), luis)),
        )
        assertNotEquals(token, repo.generateCourseIntegrityToken("Normal 1", "3° B", "Historia", listOf(luis, ana)))
    }
}
