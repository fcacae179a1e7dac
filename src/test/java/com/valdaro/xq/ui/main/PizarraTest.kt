package com.valdaro.xq.ui.main

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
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
import com.google.firebase.auth.AuthServer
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

/** MainActivity driven through its screens with two accounts, for the board, calendar and sharing tests. */
internal class Xq(private val compose: ComposeTestRule) {
    private var escenario: ActivityScenario<MainActivity>? = null
    private val db get() = FirebaseFirestore.getInstance("default")

    fun limpiar() {
        FirebaseFirestore.resetForTests()
        AuthServer.reset()
        Facturacion.reiniciar()
        FirebaseStorage.getInstance().reset()
        FirebaseMessaging.getInstance().reset()
    }

    fun cerrar() = escenario?.close()

    fun docente(email: String, nombre: String, division: String = "3A"): String {
        val uid = AuthServer.seedAccount(email, "clave-segura", nombre, emailVerified = true)
        val usuario = db.collection("usuarios").document(uid)
        usuario.set(mapOf("uid" to uid, "email" to email, "rol" to "docente", "displayName" to nombre))
        usuario.collection("instituciones").document("i1").set(mapOf("nombre" to "Normal 1", "nivel" to "Secundario"))
        usuario.collection("divisiones").document("d1")
            .set(mapOf("nombre" to division, "institucion" to "Secundario - Normal 1", "turno" to "Mañana"))
        return uid
    }

    fun alumno(email: String, nombre: String): String {
        val uid = AuthServer.seedAccount(email, "clave-segura", nombre, emailVerified = true)
        db.collection("usuarios").document(uid).set(mapOf("uid" to uid, "email" to email, "rol" to "alumno", "displayName" to nombre))
        return uid
    }

    fun abrir(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        escenario = ActivityScenario.launch(intent.setClass(contexto, MainActivity::class.java))
        compose.waitForIdle()
    }

    /** Signs in from the sign-in screen and dismisses the fingerprint offer. */
    fun ingresar(email: String) {
        escribir("Correo electrónico", email)
        escribir("Contraseña", "clave-segura")
        tocar("Ingresar")
        compose.waitUntil(5_000) { !ve("Correo electrónico") }
        if (ve("Ahora no")) tocar("Ahora no")
    }

    /** Signs the current account out through the stand-in Auth and signs in as another. */
    fun cambiarA(email: String) {
        FirebaseAuth.getInstance().signOut()
        compose.waitForIdle()
        espera("Correo electrónico")
        ingresar(email)
    }

    fun vm(): MainScreenViewModel {
        var vm: MainScreenViewModel? = null
        escenario!!.onActivity { vm = ViewModelProvider(it)[MainScreenViewModel::class.java] }
        return vm!!
    }

    fun textos(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { raiz ->
        fun recorrer(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "cd:$it" } +
                n.children.flatMap(::recorrer)
        recorrer(raiz)
    }

    fun ve(texto: String) = compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun espera(texto: String) = compose.waitUntil(5_000) { ve(texto) }

    fun escribir(etiqueta: String, valor: String) =
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)

    fun tocar(texto: String) {
        val nodos = compose.onAllNodes(hasText(texto) and hasClickAction())
        val nodo = nodos[nodos.fetchSemanticsNodes().size - 1]
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
        compose.waitForIdle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PizarraTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    @Test
    fun explorar() {
        xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        println("== 1 " + xq.textos())
        fun paso(p: String, f: () -> Unit = { xq.tocar(p) }) {
            runCatching(f).onFailure { println("== fallo $p: ${it.message?.take(300)}") }
            println("== $p " + xq.textos())
        }
        paso("Normal 1"); paso("3A"); paso("Pizarra"); paso("Publicar")
        paso("escribir") { xq.escribir("Título", "Prueba"); xq.escribir("Mensaje", "Traer el libro") }
        paso("Publicar")
        paso("Tengo un código de curso o pizarra"); paso("Aceptar")
        paso("Calendario"); paso("Mensajes"); paso("Más")
    }
}
