/*
 * Robolectric UI tests of multiple-choice evaluativos: the teacher's editor behind the
 * subscription gate, a student's attempt with its grade, and an attempt closed on timeout.
 * publicado builds a published test through the gestionarEvaluativoMultiple callable with the
 * actions crear, guardar and publicar. It then leaves the student on the running attempt, so two
 * tests start from its countdown. Because the backend package is instrumented, advancing
 * Robolectric's clock moves the time of the server and the app together.
 */
package com.valdaro.xq.ui.main

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Multiple-choice tests, from MainActivity: the teacher's HISTORIA course in 3A. The backend stand-in is
 * instrumented so that its clock is Robolectric's, the one the app's countdown reads too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["backend"])
class EvaluativosMultipleTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    @Test
    fun planGateYDocenteCreaEvaluativo() {
        val uid = xq.docente("ana@escuela.edu.ar", "Ana Pérez", materia = "Historia")
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        listOf("Normal 1", "HISTORIA", "Turno Mañana", "Entrar al curso", "Opción múltiple").forEach(xq::tocar)
        // Without a paid plan, only the subscription notice is shown.
        xq.espera("Necesitás una suscripción activa para crear y gestionar evaluativos de opción múltiple.")
        pagarPlan(uid)
        // After the payment is recorded, refreshSubscriptionState(true) makes the view model read
        // it again, so the editor opens without relaunching.
        xq.enVm { it.refreshSubscriptionState(true) }
        xq.tocar("Nuevo evaluativo")
        xq.escribir("Tu evaluativo necesita un título", "Revolución de Mayo")
        xq.escribir("Enunciado", "¿En qué año fue?")
        xq.escribir("Opción A", "1810")
        xq.escribir("Opción B", "1816")
        // Clicks the first radio button found, marking the first question's answer.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
        // Adds a second question and an option, checks both are shown, then removes that question,
        // so the saved draft has one question (asserted below).
        xq.tocar("+ Agregar pregunta")
        xq.tocar("+ Agregar opción")
        assertTrue(xq.ve("Pregunta 2") && xq.ve("Opción C"))
        xq.tocar("Eliminar pregunta")
        xq.tocar("Guardar borrador")
        xq.espera("Guardar cambios")
        xq.tocar("Publicar ahora")
        xq.tocar("Habilitar ahora")
        val evaluativos = FirebaseFirestore.getInstance("default").collection("evaluativosMultiples")
        // singleOrNull keeps the value null while no document exists, so polling continues until
        // estado reads "publicado".
        compose.waitUntil(5_000) { evaluativos.get().result.documents.singleOrNull()?.getString("estado") == "publicado" }
        val ev = evaluativos.get().result.documents.single()
        assertEquals("Revolución de Mayo", ev.getString("titulo"))
        assertEquals(1, (ev["preguntas"] as List<*>).size)
    }

    /** Ana publishes a one-question test (1810 is right) for Historia, as her editor sends it; Beto is on her board. */
    private fun publicado(duracionMinutos: Int): String {
        val ana = xq.docente("ana@escuela.edu.ar", "Ana Pérez", materia = "Historia")
        xq.alumno("beto@escuela.edu.ar", "Beto Gómez")
        xq.unirAlumno("ana@escuela.edu.ar", "beto@escuela.edu.ar")
        val curso = mapOf("institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A", "asignatura" to "Historia")
        fun ev(accion: String, datos: Map<String, Any?> = emptyMap()) =
            xq.llamar("ana@escuela.edu.ar", "gestionarEvaluativoMultiple", datos + mapOf("curso" to curso, "accion" to accion))["evaluativo"] as Map<*, *>
        // "crear" returns the new test's id; the question id below is built from it as "$id-1".
        val id = ev("crear")["id"]
        // correcta 0 marks "1810", the first option, as the right one. guardar sends revision 0
        // and publicar sends revision 1.
        ev("guardar", mapOf("evaluativoId" to id, "revision" to 0, "operacionId" to "o1", "titulo" to "Revolución de Mayo", "duracionMinutos" to duracionMinutos,
            "preguntas" to listOf(mapOf("id" to "$id-1", "texto" to "¿En qué año fue?", "opciones" to listOf("1810", "1816"), "correcta" to 0))))
        ev("publicar", mapOf("evaluativoId" to id, "revision" to 1))
        xq.abrir()
        xq.ingresar("beto@escuela.edu.ar")
        listOf("Ahora no", "Abrir pizarra", "Evaluativos").forEach(xq::tocar)
        xq.espera("Revolución de Mayo")
        // The student starts the attempt, and the helper returns Ana's uid so the caller can pay
        // her plan later.
        listOf("Iniciar evaluativo", "Comenzar").forEach(xq::tocar)
        xq.espera("Tiempo restante")
        return ana
    }

    @Test
    fun alumnoRindeYDocenteVeResultados() {
        val ana = publicado(30)
        // "Entregar" is tapped twice: the second tap answers the "Entregar" that the first one
        // leaves on screen.
        listOf("1810", "Entregar", "Entregar").forEach(xq::tocar)
        xq.espera("Nota 10 / 10")
        assertTrue(xq.ve("1 de 1 respuestas correctas"))
        // The teacher's results screen sits behind the same plan gate, so her plan is paid before
        // she signs in.
        pagarPlan(ana)
        xq.cambiarA("ana@escuela.edu.ar")
        listOf("Normal 1", "HISTORIA", "Turno Mañana", "Entrar al curso", "Opción múltiple", "Resultados").forEach(xq::tocar)
        xq.espera("Beto Gómez")
        assertTrue(xq.ve("Intento 1 · Entregado") && xq.ve("Nota 10 / 10"))
    }

    /** The server closes an attempt once its time is up: the countdown reaches zero and the answers are locked. */
    @Test
    fun intentoVencidoSeCierra() {
        publicado(1)
        // Moves the system clock past the one-minute duration. The Compose clock is then advanced
        // 1 s so the countdown redraws.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        compose.mainClock.advanceTimeBy(1_000)
        xq.espera("Tiempo agotado")
        // 0 of 1 because no option was chosen; the option "1810" is no longer shown.
        assertTrue(xq.ve("0 de 1 respuestas correctas") && !xq.ve("1810"))
    }
}
