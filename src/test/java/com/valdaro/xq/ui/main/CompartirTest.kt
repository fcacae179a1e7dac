package com.valdaro.xq.ui.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import backend.Facturacion
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing an institution and the notifications inbox (J1, J2), with two teacher accounts; no size qualifier (see CalendarioTest). */
@RunWith(RobolectricTestRunner::class)
class CompartirTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)
    private val db get() = FirebaseFirestore.getInstance("default")
    private var ana = ""
    private var bea = ""

    @Before
    fun limpiar() {
        xq.limpiar()
        ana = xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        db.collection("usuarios").document(ana).collection("asignaturas").document("a1").set(
            mapOf("nombre" to "Matemática", "institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A"),
        )
        bea = xq.docente("bea@escuela.edu.ar", "Bea Ruiz", conCurso = false)
    }

    @After
    fun cerrar() { xq.cerrar() }

    private fun compartirConBea() {
        xq.tocar("Compartir")
        xq.escribir("Email de la persona con quien compartir", "bea@escuela.edu.ar")
        xq.tocar("Seleccionar todo")
        val antes = notificacionesDeBea().size
        xq.tocar("Enviar invitación")
        compose.waitUntil(5_000) { notificacionesDeBea().size == antes + 1 }
        xq.noVe("Enviar invitación")
    }

    private fun notificacionesDeBea() = db.collection("usuarios").document(bea).collection("notificaciones").get().result.documents

    /** J1: without the paid plan the share is refused with the plan's message. */
    @Test
    fun sinPlanPagoNoComparte() {
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        xq.tocar("Compartir (plan pago)")
        xq.espera("Compartir recursos está disponible con la suscripción activa.")
        assertEquals(0, notificacionesDeBea().size)
    }

    /** J1 and J2: with the paid plan the invitations reach the other teacher, who rejects one, marks all read, accepts the other as a copy and deletes a notice. */
    @Test
    fun invitacionRechazadaYAceptadaComoCopia() {
        Facturacion.marcarPagaParaPruebas(ana)
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        compartirConBea()
        compartirConBea()
        assertEquals(2, notificacionesDeBea().size)
        xq.cambiarA("bea@escuela.edu.ar")
        xq.tocar("Mensajes")
        xq.tocar("Avisos (2)")
        xq.tocar("Rechazar")
        xq.tocar("Rechazar")
        // Marking all read leaves the invitation still pending unread.
        xq.tocar("Marcar todo como leído")
        xq.espera("Avisos (1)")
        xq.tocar("Aceptar")
        xq.tocar("Aceptar")
        compose.waitUntil(5_000) {
            db.collection("usuarios").document(bea).collection("asignaturas").get().result.documents.any { it.getString("nombre") == "Matemática" }
        }
        val antes = notificacionesDeBea().size
        xq.tocar("Eliminar")
        compose.waitUntil(5_000) { notificacionesDeBea().size == antes - 1 }
        xq.tocar("Inicio")
        xq.espera("Normal 1")
    }
}
