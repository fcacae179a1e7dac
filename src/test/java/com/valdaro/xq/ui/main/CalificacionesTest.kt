/*
 * Exercises grading and attendance through the UI with the Tablero helper, then checks the stored
 * documents directly. preparar resets state, seeds a teacher account and one course with three
 * students whose documents are keyed by DNI; each test calls entrar to sign in and open that
 * course. alumnos() reads the teacher's students keyed by name, and most assertions compare
 * against it, so the expected name strings must match those passed to t.curso.
 */
package com.valdaro.xq.ui.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performTextClearance
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Grades and attendance: jobs E1–E4 from MainActivity, as a teacher in a course. */
@RunWith(RobolectricTestRunner::class)
class CalificacionesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val t = Tablero(compose)
    private lateinit var uid: String

    @Before
    fun preparar() {
        t.limpiar()
        uid = t.cuenta("ana@escuela.edu.ar", "docente")
        t.curso(uid, "PÉREZ, ANA" to "30111222", "ÁLVAREZ, ROCÍO" to "30222333", "GÓMEZ, LUIS" to "30333444")
    }

    private fun entrar() {
        t.ingresar()
        t.abrirCurso()
    }

    /**
     * Keyed by stored name; a repeated name would overwrite the earlier entry, but the three
     * seeded names differ.
     */
    private fun alumnos() = t.docs(uid, "alumnos").associate { it["nombre"] to it }

    @Test
    fun creaEvaluativoCargaNotasEditaYElimina() {
        entrar()
        t.tocar("Calificaciones")
        t.tocar("Cargar notas")
        t.escribir("Título", "Parcial 1")
        t.escribir("Período", "1° trimestre")
        // The same label opens the form and submits it; Tablero.tocar picks the last clickable
        // match, which is the form's button.
        t.tocar("Cargar notas")
        val campos = compose.onAllNodes(hasSetTextAction())
        // Fields are filled in screen order, where the students are sorted by surname, so 8, 4 and
        // 7 land on the first, second and third, as the next assertion expects.
        listOf("8", "4", "7").forEachIndexed { i, nota -> campos[i].performTextInput(nota) }
        t.tocar("Guardar")
        // Collects each student's grades from the evaluaciones map; stored numbers come back as
        // Double, hence 8.0 rather than 8.
        fun notas() = alumnos().mapValues { (_, a) -> (a["evaluaciones"] as Map<*, *>).values.map { (it as Map<*, *>)["nota"] } }
        assertEquals(mapOf("ÁLVAREZ, ROCÍO" to listOf(8.0), "GÓMEZ, LUIS" to listOf(4.0), "PÉREZ, ANA" to listOf(7.0)), notas())
        t.tocar("Parcial 1")
        val editados = compose.onAllNodes(hasSetTextAction())
        // Index 1 is the second student in screen order; the field is cleared first because
        // performTextInput adds to the text already there.
        editados[1].performTextClearance(); editados[1].performTextInput("6")
        t.tocar("Guardar")
        assertEquals(listOf(6.0), notas()["GÓMEZ, LUIS"])
        t.tocar("Parcial 1")
        t.tocar("Eliminar evaluativo")
        t.tocar("Eliminar")
        // Once the evaluation is deleted every student's evaluaciones map is empty, so the set of
        // grade lists collapses to one empty list.
        assertEquals(setOf(emptyList<Any>()), notas().values.toSet())
    }

    @Test
    fun tomaAsistenciaAlumnoPorAlumnoYLaGuarda() {
        entrar()
        t.tocar("Asistencia")
        t.tocar("INICIAR TOMA DE ASISTENCIA")
        // One mark per student in screen order, so only the second student is absent.
        t.tocar("Presente"); t.tocar("Ausente"); t.tocar("Presente")
        t.tocar("Guardar asistencia")
        t.tocar("Guardar")
        // The expected date key is formatted in UTC; formatting in the local zone could give a
        // different day near midnight.
        val hoy = java.text.SimpleDateFormat("yyyy-MM-dd").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
        assertEquals(
            mapOf("ÁLVAREZ, ROCÍO" to mapOf(hoy to "P"), "GÓMEZ, LUIS" to mapOf(hoy to "A"), "PÉREZ, ANA" to mapOf(hoy to "P")),
            alumnos().mapValues { it.value["asistenciaPorFecha"] },
        )
        // The absent student's asisTot is 0; the Number cast accepts it whether stored as Long or
        // Int.
        assertEquals(0L, (alumnos()["GÓMEZ, LUIS"]!!["asisTot"] as Number).toLong())
    }

    @Test
    fun planillaOficialSeImportaSoloConSuCodigo() {
        entrar()
        t.tocar("Asistencia")
        t.tocar("Descargar planilla oficial")
        // Reads the integrity code shown by the download step; the !! fails the test if no such
        // line is on screen.
        val token = Regex("Código de Integridad: (\\w+)").find(t.textos().joinToString("\n"))!!.groupValues[1]
        t.borrarYEscribir("Código", "ABC123")
        t.borrarYEscribir("% asist.", "80")
        t.tocar("Recibir planilla")
        t.tocar("Cargar planilla")
        t.esperarAviso("La planilla seleccionada no coincide con los datos actuales del curso")
        // A sheet with the wrong code must leave asisTot untouched; both 80L and 80 are checked
        // since the stored type may be Long or Int.
        assertTrue(alumnos().values.none { it["asisTot"] == 80L || it["asisTot"] == 80 })
        t.borrarYEscribir("Código", token)
        t.tocar("Recibir planilla")
        t.tocar("Cargar planilla")
        assertEquals(setOf(80L), alumnos().values.map { (it["asisTot"] as Number).toLong() }.toSet())
    }

    @Test
    fun elRangoDeDesaprobacionMarcaLasNotasYLaNotaFinalSeEdita() {
        // Grades are written straight into storage, skipping the UI, so the course opens with 8, 4
        // and 7 already saved.
        listOf("30222333" to 8.0, "30333444" to 4.0, "30111222" to 7.0).forEach { (dni, nota) ->
            t.db.collection("usuarios").document(uid).collection("alumnos").document("al-$dni").update(mapOf("evaluaciones" to
                mapOf("ev1" to mapOf("titulo" to "Parcial 1", "fecha" to "2026-03-10", "periodo" to "1° trimestre", "nota" to nota))))
        }
        entrar()
        t.tocar("Calificaciones")
        val desaprobadas = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Desaprobada")
        // Counts nodes whose state description reads Desaprobada in the unmerged tree, where each
        // grade keeps its own semantics instead of merging into its row.
        fun cuantas() = compose.onAllNodes(desaprobadas, useUnmergedTree = true).fetchSemanticsNodes().size
        assertEquals(0, cuantas())
        t.tocar("Configurar calificaciones")
        t.tocar("Rango de desaprobación")
        t.escribir("Desde", "1")
        t.escribir("Hasta", "5")
        t.tocar("Aplicar")
        t.tocar("Guardar")
        // With the range 1 to 5 only the grade 4 falls inside it, so exactly one node becomes
        // marked.
        compose.waitUntil(5_000) { cuantas() == 1 }
        val config = t.docs(uid, "asignaturas").single()["configuracionNotas"] as Map<*, *>
        assertEquals(mapOf("desde" to 1.0, "hasta" to 5.0), config["desaprobadas"])
        val notaFinal = SemanticsMatcher("Editar nota final") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Editar nota final" }
        // Index 1 is the second student's final-grade action, the one graded 4, hence the computed
        // average of 4 checked next.
        compose.onAllNodes(notaFinal)[1].performSemanticsAction(SemanticsActions.OnClick)
        t.seVe("Promedio calculado: 4")
        t.escribir("Nota final (vacío: usar el promedio)", "6")
        t.tocar("Guardar")
        // The stored value may read 6 or 6.0, so the suffix is stripped before comparing.
        compose.waitUntil(5_000) { alumnos()["GÓMEZ, LUIS"]!!["definitiva"].toString().removeSuffix(".0") == "6" }
    }
}
