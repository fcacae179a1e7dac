/*
 * Xq drives MainActivity for the UI tests through a ComposeTestRule and an ActivityScenario.
 * docente and alumno seed accounts and Firestore profiles; llamar and unirAlumno call backend
 * callables as a given user; abrir launches the activity. tocar, escribir, buscar, espera and noVe
 * find nodes by text in both the merged and unmerged semantics trees, and their failures list
 * every visible text. Tests call limpiar before and cerrar after, and seed their data before
 * abrir. PizarraTest covers the board: immediate and scheduled posts, the join code and members,
 * direct messages and course alerts.
 */
package com.valdaro.xq.ui.main

import android.content.Intent
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import com.google.firebase.messaging.RemoteMessage
import com.valdaro.xq.fcm.XqFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Facturacion
import com.google.firebase.Firebase
import com.google.firebase.auth.AuthServer
import com.google.firebase.functions.functions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.valdaro.xq.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every stand-in back to empty, before each UI test. */
internal fun reiniciarStandIns() {
    // Empties Firestore, auth, billing, Storage and messaging data, so no account, document or
    // topic carries over between tests.
    FirebaseFirestore.resetForTests()
    AuthServer.reset()
    Facturacion.reiniciar()
    FirebaseStorage.getInstance().reset()
    FirebaseMessaging.getInstance().reset()
}

/** Records a month that [uid] paid by automatic debit in the billing stand-in's ledger: what makes an account paid. */
internal fun pagarPlan(uid: String) {
    // Appends one payment whose order id, uid and debit id all come from uid; calling it twice
    // adds two entries.
    Facturacion.pagos += Facturacion.Pago("orden-$uid", uid, 4_500_00, System.currentTimeMillis(), "debito-$uid")
}

/** MainActivity driven through its screens with two accounts, for the board, calendar and sharing tests. */
internal class Xq(private val compose: ComposeTestRule) {
    /**
     * Null until abrir; cerrar closes it only if it was launched, while enVm and vm require it
     * through !!.
     */
    private var escenario: ActivityScenario<MainActivity>? = null
    private val db get() = FirebaseFirestore.getInstance("default")

    fun limpiar() = reiniciarStandIns()

    fun cerrar() = escenario?.close()

    /** A teacher; [conCurso], with the course Normal 1 › Mañana › [division] and, if given, its subject [materia]. */
    fun docente(email: String, nombre: String, division: String = "3A", conCurso: Boolean = true, materia: String? = null): String {
        // Every account gets the password "clave-segura" and a verified email; ingresar and llamar
        // rely on that password. The uid returned by AuthServer is also the usuarios document id.
        val uid = AuthServer.seedAccount(email, "clave-segura", nombre, emailVerified = true)
        val usuario = db.collection("usuarios").document(uid)
        usuario.set(mapOf("uid" to uid, "email" to email, "rol" to "docente", "displayName" to nombre))
        // With conCurso false, the teacher has a profile but no institution, division or subject.
        if (!conCurso) return uid
        // The fixed ids i1, d1 and a1 give each teacher at most one institution, division and
        // subject.
        usuario.collection("instituciones").document("i1").set(mapOf("nombre" to "Normal 1", "nivel" to "Secundario"))
        usuario.collection("divisiones").document("d1")
            .set(mapOf("nombre" to division, "institucion" to "Secundario - Normal 1", "turno" to "Mañana"))
        // The subject repeats the division's institucion, turno and division, the same values the
        // tests' curso maps send to callables.
        if (materia != null) usuario.collection("asignaturas").document("a1")
            .set(mapOf("nombre" to materia, "institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to division))
        return uid
    }

    fun alumno(email: String, nombre: String, dni: String = "40111222"): String {
        val uid = AuthServer.seedAccount(email, "clave-segura", nombre, emailVerified = true)
        // The name is split at its first space: "Beto Gómez" gives nombre "Beto" and apellido
        // "Gómez". A one-word name fills both fields with that word, because substringAfter
        // returns the whole string when there is no space.
        db.collection("usuarios").document(uid).set(
            mapOf("uid" to uid, "email" to email, "rol" to "alumno", "displayName" to nombre, "dni" to dni,
                "nombre" to nombre.substringBefore(" "), "apellido" to nombre.substringAfter(" "), "fechaNacimiento" to "2010-03-04"),
        )
        return uid
    }

    /** Calls a backend callable as [email], as the app itself calls it, before the app opens. */
    fun llamar(email: String, funcion: String, datos: Map<String, Any?>): Map<*, *> {
        // The finally block signs out even when the call throws, so every call leaves nobody
        // signed in.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "clave-segura")
        try {
            // The cast throws ClassCastException if the callable's data isn't a map.
            return Firebase.functions("us-central1").getHttpsCallable(funcion).call(datos).result.data as Map<*, *>
        } finally {
            FirebaseAuth.getInstance().signOut()
        }
    }

    /** The student [alumno] joins the teacher's 3A board with its code; the board's id. */
    fun unirAlumno(docente: String, alumno: String): String {
        val curso = mapOf("institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A")
        // codigoPizarra, called as the teacher, returns the 3A board's code; unirsePizarra, called
        // as the student, joins the board with that code.
        val codigo = llamar(docente, "codigoPizarra", curso)["codigo"]
        return llamar(alumno, "unirsePizarra", mapOf("codigo" to codigo))["pizarraId"] as String
    }

    fun abrir(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        // setClass points any given intent at MainActivity, so a test can pass its own action or
        // extras.
        escenario = ActivityScenario.launch(intent.setClass(contexto, MainActivity::class.java))
        compose.waitForIdle()
    }

    /** Signs in from the sign-in screen and dismisses the fingerprint offer. */
    fun ingresar(email: String) {
        escribir("Correo electrónico", email)
        escribir("Contraseña", "clave-segura")
        tocar("Ingresar")
        // Sign-in counts as done once the email field is gone; "Ahora no" is tapped only if the
        // fingerprint offer shows.
        compose.waitUntil(5_000) { !ve("Correo electrónico") }
        if (ve("Ahora no")) tocar("Ahora no")
    }

    /** Signs out through the view model's signOut (what Más's confirmed "Cerrar sesión" calls) and signs in as another. */
    fun cambiarA(email: String) {
        // Waits for the sign-in screen before typing the next account.
        enVm { it.signOut() }
        espera("Correo electrónico")
        ingresar(email)
    }

    /** Scrolls the screen's list to the item with [texto]. */
    fun buscar(texto: String) {
        // Every scrollable node is tried. performScrollToNode throws on a list without the text,
        // runCatching absorbs that, and the next list is tried.
        val listas = compose.onAllNodes(hasScrollAction())
        runCatching {
            // Repeats until the text is visible or some list scrolls to it, for up to 5 s. A
            // timeout becomes an AssertionError that lists every text on screen.
            compose.waitUntil(5_000) {
                ve(texto) || (0 until listas.fetchSemanticsNodes().size).any {
                    runCatching { listas[it].performScrollToNode(hasText(texto, substring = true)) }.isSuccess
                }
            }
        }.onFailure { throw AssertionError("No se encuentra «$texto» en ${textos()}") }
    }

    /** Runs [accion] on the view model the screens call, on the main thread. */
    fun enVm(accion: (MainScreenViewModel) -> Unit) {
        // onActivity runs on the main thread, and ViewModelProvider returns the activity's view
        // model, the one its screens use. waitForIdle lets recomposition settle before the test
        // continues.
        escenario!!.onActivity { accion(ViewModelProvider(it)[MainScreenViewModel::class.java]) }
        compose.waitForIdle()
    }

    fun vm(): MainScreenViewModel {
        var vm: MainScreenViewModel? = null
        // The view model is captured in a local var because onActivity returns nothing.
        escenario!!.onActivity { vm = ViewModelProvider(it)[MainScreenViewModel::class.java] }
        return vm!!
    }

    /**
     * Walks each root's semantics tree depth first. Texts are kept as they are and content
     * descriptions get the "cd:" prefix. The list feeds failure messages and codigoEnPantalla.
     */
    fun textos(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { raiz ->
        fun recorrer(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "cd:$it" } +
                n.children.flatMap(::recorrer)
        recorrer(raiz)
    }

    /** The floating button's label shows only in the unmerged tree, so both trees are read. */
    fun ve(texto: String) = listOf(false, true).any {
        // Substring match, so ve("TP") is also true when only "TP 1" is shown.
        compose.onAllNodesWithText(texto, substring = true, useUnmergedTree = it).fetchSemanticsNodes().isNotEmpty()
    }

    fun espera(texto: String) {
        runCatching { compose.waitUntil(5_000) { ve(texto) } }.onFailure { throw AssertionError("No se ve «$texto» en ${textos()}") }
    }

    fun noVe(texto: String) {
        // Exact text match, unlike ve, so a longer text that contains the given one doesn't count
        // as still shown.
        val esta = { listOf(false, true).any { compose.onAllNodesWithText(texto, useUnmergedTree = it).fetchSemanticsNodes().isNotEmpty() } }
        runCatching { compose.waitUntil(5_000) { !esta() } }.onFailure { throw AssertionError("Se sigue viendo «$texto» en ${textos()}") }
    }

    fun escribir(etiqueta: String, valor: String) =
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)

    fun tocar(texto: String) {
        // Scrolls first, so an item that is off screen gets composed and can be found.
        buscar(texto)
        // The last match is taken, so when the same text is on a button and on the dialog it opens
        // (Regenerar, Quitar, Salir), a second tocar taps the one found last.
        val nodos = compose.onAllNodes(hasText(texto) and hasClickAction())
        val cuantos = nodos.fetchSemanticsNodes().size
        // No clickable node has the text, so the label is looked up in the unmerged tree and the
        // last one is clicked. When there is none, the index -1 throws.
        if (cuantos == 0) {
            val etiquetas = compose.onAllNodesWithText(texto, useUnmergedTree = true)
            etiquetas[etiquetas.fetchSemanticsNodes().size - 1].performClick()
        } else {
            // The click action itself, since a touch may land on the floating button over the list.
            nodos[cuantos - 1].also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        }
        // Waits for the tap's effects to settle before the next step reads the screen.
        compose.waitForIdle()
    }
}

/**
 * Board tests: each seeds Ana's 3A Mañana course and signs in through the UI.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PizarraTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)
    private val db get() = FirebaseFirestore.getInstance("default")

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    private fun abrirPizarraDocente(email: String = "ana@escuela.edu.ar") {
        // Opens the app, signs in and goes to Pizarra, then waits for the header of the board the
        // docente seed gives.
        xq.abrir()
        xq.ingresar(email)
        xq.tocar("Pizarra")
        xq.espera("3A · Turno Mañana")
    }

    /**
     * The join code is the only text of six characters from A–Z and 2–9. first throws if none is
     * shown, so callers wait for it first.
     */
    private fun codigoEnPantalla() = xq.textos().first { Regex("^[A-Z2-9]{6}$").matches(it) }

    /** H1: publish now from the form, schedule (through the view model's publish call), publish the scheduled one now, delete. */
    @Test
    fun docentePublicaProgramaYBorra() {
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        abrirPizarraDocente()
        // The first "Publicar" opens the form; the one tapped after it sends it.
        xq.tocar("Publicar")
        xq.escribir("Título", "Libro")
        xq.escribir("Mensaje", "Traer el libro de lectura")
        xq.tocar("Publicar")
        xq.buscar("Traer el libro de lectura")
        xq.enVm { vm ->
            val curso = vm.cursoParaPizarra(vm.dashboardState.value)!!
            vm.publishCourseMessage("Acto", "Ensayo del acto", curso, System.currentTimeMillis() + 86_400_000L) {}
        }
        xq.buscar("Publicaciones programadas")
        xq.buscar("Ensayo del acto")
        xq.tocar("Publicar ahora")
        xq.tocar("Publicar")
        xq.noVe("Publicaciones programadas")
        xq.buscar("Ensayo del acto")
        // There are two posts, and each is deleted with "Borrar" and then "Eliminar".
        repeat(2) {
            xq.tocar("Borrar")
            xq.tocar("Eliminar")
        }
        xq.buscar("Todavía no hay publicaciones.")
        assertTrue(db.collection("mensajes").get().result.isEmpty)
    }

    /** H2: the code is shown and regenerated; a member is let write, then removed. */
    @Test
    fun codigoRegeneradoPermisoYQuitarMiembro() {
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        xq.alumno("beto@escuela.edu.ar", "Beto Gómez")
        val pizarraId = xq.unirAlumno("ana@escuela.edu.ar", "beto@escuela.edu.ar")
        abrirPizarraDocente()
        xq.tocar("Tengo un código de curso o pizarra")
        xq.espera("Beto Gómez")
        val anterior = codigoEnPantalla()
        // The second "Regenerar" answers what the first tap opens; the test then waits until a
        // different code is shown.
        xq.tocar("Regenerar")
        xq.tocar("Regenerar")
        compose.waitUntil(5_000) { codigoEnPantalla() != anterior }
        // onNode requires exactly one toggle on screen, here the one member's write permission.
        compose.onNode(isToggleable()).performClick()
        // assertIsOn throws until the switch is on, and runCatching turns that into a retry for
        // waitUntil.
        compose.waitUntil(5_000) { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
        val miembros = db.collection("pizarras").document(pizarraId).collection("miembros")
        // The single member document must now have puedeEscribir set to true.
        assertEquals(true, miembros.get().result.documents.single().getBoolean("puedeEscribir"))
        xq.tocar("Quitar")
        xq.tocar("Quitar")
        xq.espera("Todavía no se unieron alumnos.")
        assertTrue(miembros.get().result.isEmpty)
    }

    /** H3: a wrong code is refused; the student joins with the board's code, reads the post and leaves. */
    @Test
    fun alumnoSeUneLeeYSale() {
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        xq.alumno("beto@escuela.edu.ar", "Beto Gómez")
        abrirPizarraDocente()
        xq.tocar("Publicar")
        xq.escribir("Título", "Libro")
        xq.escribir("Mensaje", "Traer el libro de lectura")
        xq.tocar("Publicar")
        xq.buscar("Traer el libro de lectura")
        xq.tocar("Tengo un código de curso o pizarra")
        compose.waitUntil(5_000) { xq.textos().any { Regex("^[A-Z2-9]{6}$").matches(it) } }
        val codigo = codigoEnPantalla()
        xq.tocar("Aceptar")
        xq.cambiarA("beto@escuela.edu.ar")
        xq.tocar("Ahora no")
        // "ZZZZZZ" fits the code's pattern but belongs to no board, so the refusal message is
        // checked first.
        xq.escribir("Código de tu docente", "ZZZZZZ")
        xq.tocar("Unirme a la pizarra")
        xq.buscar("El código no corresponde a ninguna pizarra.")
        // Clears the wrong code, because performTextInput would add the real one after it.
        compose.onNode(hasSetTextAction() and hasText("ZZZZZZ")).performTextClearance()
        xq.escribir("Código de tu docente", codigo)
        xq.tocar("Unirme a la pizarra")
        xq.tocar("Abrir pizarra")
        xq.buscar("Traer el libro de lectura")
        xq.tocar("Volver")
        xq.tocar("Salir")
        xq.tocar("Salir")
        xq.noVe("Abrir pizarra")
    }

    /** H4: a teacher writes a student by email; the student, let write, replies; read and delete. */
    @Test
    fun mensajeDirectoRespuestaLeidoYBorrado() {
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        val beto = xq.alumno("beto@escuela.edu.ar", "Beto Gómez")
        val pizarraId = xq.unirAlumno("ana@escuela.edu.ar", "beto@escuela.edu.ar")
        // Lets Beto write before the app opens, which his reply later depends on.
        xq.llamar("ana@escuela.edu.ar", "autorizarMensajesAlumno", mapOf("pizarraId" to pizarraId, "alumnoUid" to beto, "autorizado" to true))
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        xq.tocar("Mensajes")
        xq.tocar("Nuevo mensaje")
        xq.escribir("Para (email)", "beto@escuela.edu.ar")
        xq.escribir("Asunto", "Tarea")
        xq.escribir("Mensaje", "Falta tu tarea")
        xq.tocar("Enviar")
        xq.tocar("Enviados")
        xq.espera("Para Beto Gómez")
        xq.cambiarA("beto@escuela.edu.ar")
        xq.tocar("Ahora no")
        xq.tocar("Mi cuenta")
        xq.tocar("Mensajes")
        xq.espera("Falta tu tarea")
        xq.tocar("Marcar como leído")
        xq.noVe("Marcar como leído")
        xq.tocar("Responder")
        xq.escribir("Mensaje", "Mañana la traigo")
        xq.tocar("Enviar")
        xq.cambiarA("ana@escuela.edu.ar")
        xq.tocar("Mensajes")
        xq.espera("Mañana la traigo")
        xq.tocar("Eliminar")
        xq.tocar("Eliminar")
        xq.noVe("Mañana la traigo")
    }

    /** H5: the board's alerts switch follows the course topic; a push becomes a notification that opens the board. */
    @Test
    fun avisosDelCursoYNotificacion() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Granted so the messaging service can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        abrirPizarraDocente()
        xq.buscar("Avisos de esta pizarra")
        compose.onNode(isToggleable()).performClick()
        // The switch's effect is seen in FirebaseMessaging's topics: turning it on adds a topic
        // and turning it off empties them.
        compose.waitUntil(5_000) { FirebaseMessaging.getInstance().topics.isNotEmpty() }
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { FirebaseMessaging.getInstance().topics.isEmpty() }
        // Builds the service directly and hands it a RemoteMessage, with no real push involved.
        val servicio = Robolectric.buildService(XqFirebaseMessagingService::class.java).create().get()
        servicio.onMessageReceived(
            RemoteMessage(
                mapOf(
                    "tipo" to "mensaje_curso", "titulo" to "Acto", "cuerpo" to "Mañana no hay clase", "cursoLabel" to "3A",
                    "institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A",
                ),
                messageId = "m1",
            ),
        )
        // single() requires that the message produced exactly one notification.
        val aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Acto", aviso.extras.getString(Notification.EXTRA_TITLE))
        // The text joins cursoLabel and cuerpo with " — ".
        assertEquals("3A — Mañana no hay clase", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The content intent carries the division, here "3A", from the message data.
        assertEquals("3A", shadowOf(aviso.contentIntent).savedIntent.getStringExtra("division"))
    }
}
