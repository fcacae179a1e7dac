package com.valdaro.xq.ui.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing an institution, the notifications inbox, stopping a collaboration (J1–J3) and the students' account links (J4); no size qualifier (see CalendarioTest). */
@RunWith(RobolectricTestRunner::class)
class CompartirTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)
    private val db get() = FirebaseFirestore.getInstance("default")
    private var ana = ""
    private var bea = ""
    private val curso = listOf("Normal 1", "MATEMÁTICA", "Turno Mañana", "3A", "Alumnos")

    @Before
    fun limpiar() {
        xq.limpiar()
        ana = xq.docente("ana@escuela.edu.ar", "Ana Pérez", materia = "Matemática")
        bea = xq.docente("bea@escuela.edu.ar", "Bea Ruiz", conCurso = false)
    }

    @After
    fun cerrar() { xq.cerrar() }

    private fun compartirConBea(modo: String = "Copia") {
        xq.tocar("Compartir")
        xq.tocar(modo)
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
        pagarPlan(ana)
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

    /** J3: in a collaborative space Bea's new student reaches Ana; Ana stops sharing, sends Bea a copy, and Bea keeps it. */
    @Test
    fun colaboranYAlDejarDeCompartirBeaConservaUnaCopia() {
        pagarPlan(ana)
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        compartirConBea("Colaborativo")
        xq.cambiarA("bea@escuela.edu.ar")
        xq.tocar("Mensajes")
        xq.tocar("Avisos (1)")
        xq.tocar("Aceptar")
        xq.tocar("Aceptar")
        xq.tocar("Inicio")
        (curso + "Alumno").forEach(xq::tocar)
        xq.escribir("Apellido y nombre", "Soto, Eva")
        xq.tocar("Agregar")
        xq.cambiarA("ana@escuela.edu.ar")
        curso.forEach(xq::tocar)
        xq.espera("SOTO, EVA")
        xq.tocar("Inicio")
        xq.tocar("Dejar de compartir")
        xq.tocar("Dejar de compartir")
        // The copy travels as a copy invitation, which Bea accepts from her inbox.
        xq.cambiarA("bea@escuela.edu.ar")
        xq.tocar("Mensajes")
        xq.tocar("Avisos (1)")
        xq.espera("Te envía una copia")
        xq.tocar("Aceptar")
        xq.tocar("Aceptar")
        compose.waitUntil(5_000) {
            db.collection("usuarios").document(bea).collection("alumnos").get().result.documents.any { it.getString("nombre") == "SOTO, EVA" }
        }
        assertEquals(listOf("Matemática"), db.collection("usuarios").document(bea).collection("asignaturas").get().result.documents.map { it.getString("nombre") })
    }

    /** J4: on the students screen, an account matched by DNI is linked, a name match is discarded as another person, then the link is undone. */
    @Test
    fun vinculaDescartaYDesvinculaCuentasDeAlumnos() {
        val alumnos = db.collection("usuarios").document(ana).collection("alumnos")
        for ((id, nombre, dni) in listOf(Triple("r1", "PÉREZ, LUIS", "40111222"), Triple("r2", "GÓMEZ, JUAN", "S/D"))) {
            alumnos.document(id).set(mapOf("nombre" to nombre, "dni" to dni, "institucion" to "Secundario - Normal 1", "turno" to "Mañana",
                "division" to "3A", "curso" to "3A - Turno Mañana", "materia" to "Matemática"))
        }
        val luis = xq.alumno("luis@alumnos.edu.ar", "Luis Pérez")
        val juan = xq.alumno("juan@alumnos.edu.ar", "Juan Gómez", dni = "")
        val pizarra = xq.unirAlumno("ana@escuela.edu.ar", "luis@alumnos.edu.ar")
        xq.unirAlumno("ana@escuela.edu.ar", "juan@alumnos.edu.ar")
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        curso.forEach(xq::tocar)
        xq.tocar("Vincular con Luis Pérez")
        xq.tocar("Vincular")
        xq.buscar("Cuenta vinculada: Luis Pérez")
        assertEquals(luis, alumnos.document("r1").get().result.getString("alumnoUid"))
        xq.tocar("Es otra persona")
        xq.tocar("Es otra persona")
        xq.noVe("Vincular con Juan Gómez")
        xq.tocar("Desvincular")
        xq.tocar("Desvincular")
        xq.buscar("Vincular con Luis Pérez")
        assertEquals(null, alumnos.document("r1").get().result.getString("alumnoUid"))
        assertEquals(listOf("/r2"), db.collection("pizarras").document(pizarra).collection("vinculos").document(juan).get().result.get("descartados"))
    }
}
