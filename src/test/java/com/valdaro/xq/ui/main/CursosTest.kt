/*
 * Holds Tablero, the helper the grade and course tests use to seed storage and drive MainActivity
 * through semantics actions, along with the course and student tests built on it. Tablero writes
 * accounts and a course tree straight into the Firestore instance named default, launches the
 * activity, signs in, then taps, types and waits on text; limpiar must run before any seeding so
 * each test starts empty. CursosTest checks both what the screens show and, through docs, what was
 * stored.
 */
package com.valdaro.xq.ui.main

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.valdaro.xq.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The dashboard driven as a signed-in teacher from MainActivity. No size qualifier: a dialog with a
 * text field never idles under Robolectric when width and height are set (robolectric#8460).
 */
internal class Tablero(private val compose: ComposeTestRule) {
    /**
     * A getter, so the instance is looked up on every access rather than held.
     */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance("default")
    /**
     * Institution key shared by every seeded child document: the i1 document's nivel and nombre
     * joined with " - ".
     */
    val inst = "Secundario - NORMAL 1"

    fun limpiar() = reiniciarStandIns()

    fun cuenta(email: String, rol: String, extra: Map<String, Any> = emptyMap()): String {
        // Every seeded account gets the password that ingresar types and the same display name,
        // whatever the email.
        val uid = AuthServer.seedAccount(email, "clave-segura", "Ana Pérez", emailVerified = true)
        // extra is added last, so its keys override the base fields; the student test uses it to
        // add a DNI.
        db.collection("usuarios").document(uid)
            .set(mapOf("uid" to uid, "email" to email, "rol" to rol, "displayName" to "Ana Pérez") + extra)
        return uid
    }

    /** NORMAL 1 › HISTORIA › Mañana › 3A as the repository stores it, with [alumnos] (name to DNI). */
    fun curso(uid: String, vararg alumnos: Pair<String, String>) {
        val raiz = db.collection("usuarios").document(uid)
        raiz.collection("instituciones").document("i1").set(mapOf("nombre" to "NORMAL 1", "nivel" to "Secundario"))
        raiz.collection("turnos").document("t1").set(mapOf("nombre" to "Mañana", "institucion" to inst))
        raiz.collection("divisiones").document("d1").set(mapOf("nombre" to "3A", "institucion" to inst, "turno" to "Mañana"))
        raiz.collection("asignaturas").document("a1")
            .set(mapOf("nombre" to "HISTORIA", "institucion" to inst, "turno" to "Mañana", "division" to "3A"))
        // Document ids are al-<DNI>, so two students with the same DNI would share one document.
        alumnos.forEach { (nombre, dni) ->
            raiz.collection("alumnos").document("al-$dni").set(mapOf(
                "dni" to dni, "nombre" to nombre, "institucion" to inst, "turno" to "Mañana", "division" to "3A",
                "curso" to "3A - Turno Mañana", "materia" to "HISTORIA",
            ))
        }
    }

    fun ingresar(email: String = "ana@escuela.edu.ar", esperar: String = "Mis instituciones") {
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Launched with the launcher intent so the activity starts as it would from the home
        // screen.
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(contexto, MainActivity::class.java)
        )
        compose.waitForIdle()
        compose.onNodeWithText("Correo electrónico").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput("clave-segura")
        compose.onNodeWithText("Ingresar").performClick()
        seVe(esperar)
        // Dismisses the optional prompt only when it is shown, so sign-in works whether it appears
        // or not.
        if (compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().isNotEmpty()) tocar("Ahora no")
    }

    /** From Inicio to the course panel of NORMAL 1 › HISTORIA › Mañana › 3A. */
    fun abrirCurso() {
        // Tapped in hierarchy order: institution, subject, shift, then division.
        tocar("NORMAL 1"); tocar("HISTORIA"); tocar("Mañana"); tocar("3A")
        seVe("Calificaciones")
    }

    /**
     * Searches the unmerged tree by substring, so text inside merged buttons is found too; fails
     * after five seconds.
     */
    fun seVe(texto: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(texto, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Taps the last clickable node that shows [texto] (a dialog's button comes after the screen's);
     * a text that only the unmerged tree holds (the floating button's) taps its clickable parent.
     */
    fun tocar(texto: String) {
        seVe(texto)
        // Exact text first; if no clickable node has it, a substring match, and failing that any
        // unmerged node with the text, which the loop below walks up to its clickable ancestor.
        var nodos = compose.onAllNodes(hasText(texto) and hasClickAction()).fetchSemanticsNodes()
        if (nodos.isEmpty()) nodos = compose.onAllNodes(hasText(texto, substring = true) and hasClickAction()).fetchSemanticsNodes()
        var nodo: SemanticsNode? = nodos.lastOrNull()
            ?: compose.onAllNodes(hasText(texto), useUnmergedTree = true).fetchSemanticsNodes().last()
        while (nodo != null && SemanticsActions.OnClick !in nodo.config) nodo = nodo.parent
        // Invokes the click action directly on the UI thread rather than through touch input; the
        // !! throws if no ancestor is clickable.
        compose.runOnUiThread { nodo!!.config[SemanticsActions.OnClick].action!!.invoke() }
        compose.waitForIdle()
    }

    fun borrarYEscribir(etiqueta: String, valor: String) {
        // Clears first because escribir only adds text through performTextInput.
        compose.onNode(hasText(etiqueta) and hasSetTextAction()).performTextClearance()
        escribir(etiqueta, valor)
    }

    fun escribir(etiqueta: String, valor: String) {
        compose.onNode(hasText(etiqueta) and hasSetTextAction()).performTextInput(valor)
        compose.waitForIdle()
    }

    fun tocarDescripcion(descripcion: String) {
        compose.onNodeWithContentDescription(descripcion).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Walks every root depth-first, since dialogs have their own root, collecting each text and
     * each editable value in brackets, so the list keeps tree order.
     */
    fun textos(): List<String> = buildList {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { raiz ->
            fun r(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[$it]") }
                n.children.forEach(::r)
            }
            r(raiz)
        }
    }

    /** Waits for a snackbar [texto], letting the ones queued before it run out (one second at a time). */
    fun esperarAviso(texto: String) {
        // Up to 40 rounds of one second on the test clock, 40 s in all, then a last five-second
        // wait that fails if the text never came.
        repeat(40) {
            if (compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
            compose.mainClock.advanceTimeBy(1_000)
        }
        seVe(texto)
    }

    /**
     * data!! fails on a missing document, and result expects the get task to have completed.
     */
    fun docs(uid: String, coleccion: String) =
        db.collection("usuarios").document(uid).collection(coleccion).get().result.documents.map { it.data!! }
}

/** Courses and students: jobs D1–D5 from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CursosTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val t = Tablero(compose)

    @Before
    fun limpiar() = t.limpiar()

    @Test
    fun agregaUnaInstitucionDesdeInicioYLaLista() {
        val uid = t.cuenta("ana@escuela.edu.ar", "docente")
        t.ingresar()
        t.tocar("Agregar institución")
        t.escribir("Institución", "Normal 2")
        t.tocar("Agregar")
        t.seVe("NORMAL 2")
        t.seVe("Sin materias cargadas")
        assertEquals(listOf("NORMAL 2"), t.docs(uid, "instituciones").map { it["nombre"] })
    }

    @Test
    fun agregaMateriaBajaHastaElGradoYLoRenombra() {
        val uid = t.cuenta("ana@escuela.edu.ar", "docente")
        t.db.collection("usuarios").document(uid).collection("instituciones").document("i1")
            .set(mapOf("nombre" to "NORMAL 1", "nivel" to "Secundario"))
        t.ingresar()
        t.tocar("NORMAL 1")
        t.tocar("Agregar materia")
        t.escribir("Escribi la materia", "Historia")
        t.tocar("Seleccioná el grado")
        t.tocar("2do")
        t.tocar("Agregar")
        t.tocar("HISTORIA")
        t.seVe("1 grado/curso")
        t.tocar("Mañana")
        // The rename control is found by its content description, as it shows no text.
        t.tocarDescripcion("Cambiar el nombre de 2do")
        t.borrarYEscribir("Nuevo nombre", "2do B")
        t.tocar("Renombrar")
        assertEquals(listOf("2do B"), t.docs(uid, "divisiones").map { it["nombre"] })
        // Renaming the division also updates the division field of the subject stored with it.
        assertEquals(listOf("HISTORIA" to "2do B"), t.docs(uid, "asignaturas").map { it["nombre"] to it["division"] })
        t.tocar("2do B")
        t.seVe("Calificaciones")
        t.seVe("2do B · Turno Mañana")
    }

    /** In a turno's list of grados, "Grado/Curso" adds a grado under that materia and turno. */
    @Test
    fun agregaUnGradoDesdeLaListaDelTurno() {
        val uid = t.cuenta("ana@escuela.edu.ar", "docente")
        t.curso(uid)
        t.ingresar()
        t.tocar("NORMAL 1"); t.tocar("HISTORIA"); t.tocar("Mañana")
        t.tocar("Grado/Curso")
        t.tocar("Seleccioná el grado")
        t.tocar("2do")
        t.tocar("Agregar")
        t.seVe("2do")
        assertEquals(setOf("3A", "2do"), t.docs(uid, "divisiones").map { it["nombre"] }.toSet())
        assertTrue(t.docs(uid, "asignaturas").any { it["nombre"] == "HISTORIA" && it["turno"] == "Mañana" && it["division"] == "2do" })
    }

    @Test
    fun agregaAlumnosOrdenadosPorApellidoBuscaYRechazaDniRepetido() {
        val uid = t.cuenta("ana@escuela.edu.ar", "docente")
        t.curso(uid)
        t.ingresar()
        t.abrirCurso()
        t.tocar("Alumnos")
        // The third DNI, written with dots, reduces to the first one's digits and is refused as a
        // duplicate.
        for ((nombre, dni) in listOf("Pérez, Ana" to "30111222", "Álvarez, Rocío" to "30222333", "Gómez, Luis" to "30.111.222")) {
            t.tocar("Alumno")
            t.escribir("Apellido y nombre", nombre)
            t.escribir("DNI (opcional)", dni)
            t.tocar("Agregar")
        }
        t.esperarAviso("Ya existe un alumno con el DNI 30111222 (PÉREZ, ANA).")
        t.tocar("Cancelar")
        assertEquals(setOf("30111222", "30222333"), t.docs(uid, "alumnos").map { it["dni"] }.toSet())
        val textos = t.textos()
        // The accented surname comes before P, so the list is ordered by surname with the accent
        // ignored, not by raw code points.
        assertTrue(textos.indexOf("ÁLVAREZ, ROCÍO") in 0 until textos.indexOf("PÉREZ, ANA"))
        // A lowercase query still finds the name, which is stored uppercase.
        t.escribir("Buscar alumno", "pérez")
        t.seVe("PÉREZ, ANA")
        assertFalse("ÁLVAREZ, ROCÍO" in t.textos())
        // A student hidden by the search still counts as a duplicate.
        t.tocar("Alumno")
        t.escribir("Apellido y nombre", "Ruiz, Eva")
        t.escribir("DNI (opcional)", "30222333")
        t.tocar("Agregar")
        t.esperarAviso("Ya existe un alumno con el DNI 30222333 (ÁLVAREZ, ROCÍO).")
        assertEquals(setOf("PÉREZ, ANA", "ÁLVAREZ, ROCÍO"), t.docs(uid, "alumnos").map { it["nombre"] }.toSet())
    }

    /** D5: a student's home lists the boards they joined. */
    @Test
    fun elAlumnoVeSusPizarras() {
        // The extra map gives the student a DNI; with the alumno role the home is the boards list,
        // so ingresar waits for Mis pizarras.
        val uid = t.cuenta("luis@alumnos.edu.ar", "alumno", mapOf("dni" to "40111222"))
        t.db.collection("usuarios").document(uid).collection("pizarras").document("p1").set(mapOf(
            "docenteUid" to "doc1", "docenteNombre" to "Ana Pérez",
            "institucion" to "Secundario - NORMAL 1", "turno" to "Mañana", "division" to "3A", "puedeEscribir" to false,
        ))
        t.ingresar("luis@alumnos.edu.ar", esperar = "Mis pizarras")
        t.seVe("Turno Mañana · Secundario - NORMAL 1")
        t.seVe("Abrir pizarra")
    }
}
