package com.valdaro.xq.ui.main

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Facturacion
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.valdaro.xq.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Courses and students (issue 7) from MainActivity, signed in as a teacher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CursosTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun limpiar() {
        FirebaseFirestore.resetForTests()
        AuthServer.reset()
        Facturacion.reiniciar()
        FirebaseStorage.getInstance().reset()
        FirebaseMessaging.getInstance().reset()
    }

    private val db get() = FirebaseFirestore.getInstance("default")

    private fun sembrarDocente(): String {
        val uid = AuthServer.seedAccount("ana@escuela.edu.ar", "clave-segura", "Ana Pérez", emailVerified = true)
        db.collection("usuarios").document(uid)
            .set(mapOf("uid" to uid, "email" to "ana@escuela.edu.ar", "rol" to "docente", "displayName" to "Ana Pérez"))
        return uid
    }

    private fun ingresar() {
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(contexto, MainActivity::class.java)
        )
        compose.waitForIdle()
        compose.onNodeWithText("Correo electrónico").performTextInput("ana@escuela.edu.ar")
        compose.onNodeWithText("Contraseña").performTextInput("clave-segura")
        compose.onNodeWithText("Ingresar").performClick()
        seVe("Mis instituciones")
        if (compose.onAllNodes(hasText("Ahora no")).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("Ahora no").performClick()
            compose.waitForIdle()
        }
    }

    private fun seVe(texto: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tocar(texto: String) {
        compose.onNode(hasText(texto) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    fun dump() {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { raiz ->
            fun r(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("| $it") }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("| [$it]") }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("| cd:$it") }
                n.children.forEach(::r)
            }
            r(raiz)
        }
    }

    @Test
    fun agregaInstitucionYLaLista() {
        val uid = sembrarDocente()
        ingresar()
        dump()
        tocar("Institución")
        dump()
    }
}
