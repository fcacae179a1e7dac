package com.valdaro.xq.ui.main

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import backend.Facturacion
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

/** Multiple-choice tests (issue 11), from MainActivity: the teacher's HISTORIA course in 3A. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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
        val uid = xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        FirebaseFirestore.getInstance("default").collection("usuarios").document(uid).collection("asignaturas").document("a1")
            .set(mapOf("nombre" to "Historia", "institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A"))
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        listOf("Normal 1", "HISTORIA", "Turno Mañana", "Entrar al curso", "Opción múltiple").forEach(xq::tocar)
        xq.espera("Necesitás una suscripción activa para crear y gestionar evaluativos de opción múltiple.")
        Facturacion.marcarPagaParaPruebas(uid)
        xq.enVm { it.refreshSubscriptionState(true) }
        xq.tocar("Nuevo evaluativo")
        xq.escribir("Tu evaluativo necesita un título", "Revolución de Mayo")
        xq.escribir("Enunciado", "¿En qué año fue?")
        xq.escribir("Opción A", "1810")
        xq.escribir("Opción B", "1816")
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
        xq.tocar("+ Agregar pregunta")
        xq.tocar("+ Agregar opción")
        assertTrue(xq.ve("Pregunta 2") && xq.ve("Opción C"))
        xq.tocar("Eliminar pregunta")
        xq.tocar("Guardar borrador")
        xq.espera("Guardar cambios")
        xq.tocar("Publicar ahora")
        xq.tocar("Habilitar ahora")
        val evaluativos = FirebaseFirestore.getInstance("default").collection("evaluativosMultiples")
        compose.waitUntil(5_000) { evaluativos.get().result.documents.singleOrNull()?.getString("estado") == "publicado" }
        val ev = evaluativos.get().result.documents.single()
        assertEquals("Revolución de Mayo", ev.getString("titulo"))
        assertEquals(1, (ev["preguntas"] as List<*>).size)
    }
}
