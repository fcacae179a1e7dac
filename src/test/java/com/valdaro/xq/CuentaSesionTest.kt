package com.valdaro.xq

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Facturacion
import com.google.firebase.auth.AuthServer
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

/** Accounts and sessions (jobs B2–B9), each from MainActivity's sign-in screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CuentaSesionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var escenario: ActivityScenario<MainActivity>? = null

    @Before
    fun limpiar() {
        AuthServer.reset()
        FirebaseFirestore.resetForTests()
        Facturacion.reiniciar()
    }

    @After
    fun cerrar() {
        escenario?.close()
    }

    private fun abrir() {
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(contexto, MainActivity::class.java)
        escenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    private fun textos(): List<String> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { raiz ->
        fun recorrer(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::recorrer)
        recorrer(raiz)
    }

    private fun ve(texto: String) = compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun espera(texto: String) {
        compose.waitUntil(5_000) { ve(texto) }
    }

    private fun escribir(etiqueta: String, valor: String) =
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)

    private fun tocar(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().let {
        compose.onAllNodesWithText(texto)[it.size - 1].performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun creaCuentaYEligeRol() {
        abrir()
        tocar("Crear cuenta")
        escribir("Correo electrónico", "nueva@escuela.example")
        escribir("Contraseña", "clave-segura")
        escribir("Repetí la contraseña", "clave-segura")
        tocar("Crear cuenta")
        println(textos())
        espera("Elegí cómo vas a usar")
        println(textos())
    }
}
