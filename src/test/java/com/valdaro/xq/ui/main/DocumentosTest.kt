package com.valdaro.xq.ui.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DocumentosTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    @Test
    fun explorar() {
        val uid = xq.docente("ana@escuela.edu.ar", "Ana Pérez")
        FirebaseFirestore.getInstance("default").collection("usuarios").document(uid).collection("asignaturas").document("a1")
            .set(mapOf("nombre" to "Historia", "institucion" to "Secundario - Normal 1", "turno" to "Mañana", "division" to "3A"))
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        println("== 1 " + xq.textos())
        fun paso(p: String, f: () -> Unit = { xq.tocar(p) }) {
            runCatching(f).onFailure { println("== fallo $p: ${it.message?.take(300)}") }
            println("== $p " + xq.textos())
        }
        paso("Normal 1"); paso("HISTORIA"); paso("Mañana"); paso("3A"); paso("Documentos")
        paso("Subir"); 
    }
}
