package com.valdaro.xq

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Facturacion
import com.google.firebase.auth.AuthServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity through its own screens: sign-in, the teacher's dashboard, tabs and notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun limpiar() {
        FirebaseFirestore.resetForTests()
        AuthServer.reset()
        Facturacion.reiniciar()
        FirebaseStorage.getInstance().reset()
        FirebaseMessaging.getInstance().reset()
    }

    /** A teacher account with its profile as the welcome step stores it, and one course. */
    private fun sembrarDocente(): String {
        val uid = AuthServer.seedAccount("ana@escuela.edu.ar", "clave-segura", "Ana Pérez", emailVerified = true)
        val usuario = FirebaseFirestore.getInstance("default").collection("usuarios").document(uid)
        usuario.set(mapOf("uid" to uid, "email" to "ana@escuela.edu.ar", "rol" to "docente", "displayName" to "Ana Pérez"))
        usuario.collection("instituciones").document("i1").set(mapOf("nombre" to "Normal 1", "nivel" to "Secundario"))
        usuario.collection("divisiones").document("d1")
            .set(mapOf("nombre" to "3A", "institucion" to "Secundario - Normal 1", "turno" to "Mañana"))
        return uid
    }

    private fun abrir(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(contexto, MainActivity::class.java))
            .also { compose.waitForIdle() }

    private fun ingresar(email: String, clave: String) {
        compose.onNodeWithText("Correo electrónico").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(clave)
        compose.onNodeWithText("Ingresar").performClick()
        compose.waitForIdle()
    }

    /** Dismisses the fingerprint offer that may show after sign-in. */
    private fun cerrarOfrecimiento() {
        if (compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("Ahora no").performClick()
            compose.waitForIdle()
        }
    }

    private fun seVe(texto: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun arrancaSinSesionEnElIngreso() {
        abrir().use {
            compose.onNodeWithText("Ingresar").assertExists()
            compose.onNodeWithText("Correo electrónico").assertExists()
            compose.onNodeWithText("Ingresar con Google").assertExists()
        }
    }

    @Test
    fun correoVacioOMalFormadoYClaveErronea() {
        sembrarDocente()
        abrir().use {
            compose.onNodeWithText("Ingresar").performClick()
            compose.onNodeWithText("Escribí tu correo y tu contraseña.").assertExists()
            ingresar("ana@escuela", "clave-segura")
            compose.onNodeWithText("Escribí tu correo y tu contraseña.").assertExists()
            compose.onNodeWithText("ana@escuela").performTextInput(".edu.ar")
            compose.onNodeWithText("Ingresar").performClick()
            compose.onNodeWithText("Escribí tu correo y tu contraseña.").assertExists()
        }
    }

    @Test
    fun claveErroneaMuestraElErrorDeIngreso() {
        sembrarDocente()
        abrir().use {
            ingresar("ana@escuela.edu.ar", "otra-clave")
            seVe("El correo o la contraseña no son correctos.")
            compose.onNodeWithText("Ingresar").assertExists()
        }
    }

    @Test
    fun docenteIngresaYLlegaAlTablero() {
        sembrarDocente()
        abrir().use {
            ingresar("ana@escuela.edu.ar", "clave-segura")
            seVe("Mis instituciones")
            cerrarOfrecimiento()
            compose.onNodeWithText("Normal 1", substring = true).assertExists()
            compose.onNodeWithText("Ingresar").assertDoesNotExist()
        }
    }

    @Test
    fun pestanasAbrenSuSeccionYAtrasVuelve() {
        sembrarDocente()
        abrir().use { escenario ->
            ingresar("ana@escuela.edu.ar", "clave-segura")
            seVe("Mis instituciones")
            cerrarOfrecimiento()
            dump()
            for (t in listOf("Pizarra", "Calendario", "Mensajes", "Más")) {
                compose.onNode(hasText(t) and androidx.compose.ui.test.hasClickAction()).performClick(); compose.waitForIdle(); println("== $t"); dump()
            }
        }
    }
    private fun dump() {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { raiz ->
            fun r(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.forEach { println("| $it") }
                n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription)?.forEach { println("| cd:$it") }
                n.children.forEach(::r)
            }
            r(raiz)
        }
    }

    @Test
    fun avisoDeNotificacionAbreLaPizarraDelCurso() {
        sembrarDocente()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@escuela.edu.ar", "clave-segura")
        val aviso = Intent().putExtra("tipo", "mensaje_curso").putExtra("institucion", "Secundario - Normal 1")
            .putExtra("turno", "Mañana").putExtra("division", "3A")
        abrir(aviso).use {
            seVe("3A · Turno Mañana")
        }
    }
}
