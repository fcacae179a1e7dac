package com.valdaro.xq.ui.main

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.robolectric.annotation.GraphicsMode

/** Courses and students (issue 7) from MainActivity, signed in as a teacher. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        compose.onAllNodes(hasText(texto) and hasClickAction(), useUnmergedTree = false)[0].performSemanticsAction(SemanticsActions.OnClick)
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
        println("CLICK NOW")
        tocar("Agregar institución")
        compose.onNode(hasText("Institución") and hasSetTextAction()).performTextInput("Normal 2")
        tocar("Agregar")
        dump()
        println("DB " + db.collection("usuarios").document(uid).collection("instituciones").get().result.documents.map { it.data })
        tocar("Normal 2")
        println("== materias"); dump()
        tocar("Agregar materia")
        println("== dialog"); dump()
        compose.onNode(hasText("Escribi la materia") and hasSetTextAction()).performTextInput("Historia")
        compose.waitForIdle()
        println("== sugerencias"); dump()
        tocar("Seleccioná el grado")
        println("== grados"); dump()
        tocar("2do")
        tocar("Agregar")
        println("== tras agregar"); dump()
        println("DB " + db.collection("usuarios").document(uid).collection("asignaturas").get().result.documents.map { it.data })
        tocar("Historia")
        println("== turnos"); dump()
        tocar("Mañana")
        println("== grados"); dump()
        compose.onNodeWithContentDescription("Cambiar el nombre de 2do").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasText("Nuevo nombre") and hasSetTextAction()).performTextInput("2do B")
        tocar("Renombrar")
        println("== renombrado"); dump()
        println("DB " + db.collection("usuarios").document(uid).collection("divisiones").get().result.documents.map { it.data })
        tocar("2do B")
        println("== curso"); dump()
    }
}

