/*
 * Drives MainActivity end to end under Robolectric on a 360×640 dp screen. Each test seeds
 * accounts, launches the activity with ActivityScenario, and steps through the Compose UI by its
 * visible text. The helpers build on each other: abrir launches and waits for the first frame,
 * ingresar fills and submits the sign-in form, seVe waits for text that only appears after
 * asynchronous work, and pestana switches bottom tabs. Notification taps are reproduced by
 * launching with an Intent whose extras mimic a push payload.
 */
package com.valdaro.xq

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.valdaro.xq.ui.main.Xq
import com.valdaro.xq.ui.main.reiniciarStandIns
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
    /**
     * An empty rule hosts no content of its own and attaches to whatever activity ActivityScenario
     * starts, so each test launches MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Runs before every test, ahead of any account seeding or launch.
     */
    @Before
    fun limpiar() = reiniciarStandIns()

    /** A teacher account with its profile as the welcome step stores it, and one course. */
    private fun sembrarDocente() = Xq(compose).docente("ana@escuela.edu.ar", "Ana Pérez")

    /**
     * Defaults to a launcher Intent. setClass points any passed Intent, including the notification
     * ones from aviso, at MainActivity. waitForIdle lets the first composition finish before any
     * assertion, and callers close the scenario with use.
     */
    private fun abrir(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(contexto, MainActivity::class.java))
            .also { compose.waitForIdle() }

    /**
     * waitForIdle settles the UI after submitting, but an answer that arrives later still needs
     * seVe.
     */
    private fun ingresar(email: String, clave: String) {
        compose.onNodeWithText("Correo electrónico").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(clave)
        compose.onNodeWithText("Ingresar").performClick()
        compose.waitForIdle()
    }

    private fun seVe(texto: String) {
        // Polls for up to 10 seconds until some node carries the text, and throws on timeout. A
        // plain onNodeWithText would fail before an asynchronous result, such as a sign-in reply,
        // is shown.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }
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
            // A malformed address gets the same message as empty fields, before any attempt
            // reaches the server.
            compose.onNodeWithText("Escribí tu correo y tu contraseña.").assertExists()
            compose.onNodeWithText("ana@escuela").performTextInput(".edu.ar")
            // Adding x makes the password differ from clave-segura, so only the credentials are
            // wrong.
            compose.onNodeWithText("Contraseña").performTextInput("x")
            compose.onNodeWithText("Ingresar").performClick()
            seVe("El correo o la contraseña no son correctos.")
            // The form stays on screen after the refusal.
            compose.onNodeWithText("Ingresar").assertExists()
        }
    }

    @Test
    fun docenteIngresaYLlegaAlTablero() {
        sembrarDocente()
        abrir().use {
            ingresar("ana@escuela.edu.ar", "clave-segura")
            seVe("Mis instituciones")
            compose.onNodeWithText("Normal 1").assertExists()
            // Inicio is the selected tab right after sign-in.
            compose.onNode(hasText("Inicio") and isSelected()).assertExists()
            compose.onNodeWithText("Ingresar").assertDoesNotExist()
        }
    }

    /**
     * isSelectable narrows the match to the tab itself rather than other text with the same word.
     * The final check fails if the click did not switch tabs.
     */
    private fun pestana(nombre: String) {
        compose.onNode(hasText(nombre) and isSelectable()).performClick()
        compose.waitForIdle()
        compose.onNode(hasText(nombre) and isSelected()).assertExists()
    }

    @Test
    fun pestanasAbrenSuSeccionYAtrasVuelve() {
        sembrarDocente()
        abrir().use { escenario ->
            ingresar("ana@escuela.edu.ar", "clave-segura")
            seVe("Normal 1")
            // Sends back through the activity's OnBackPressedDispatcher, as the system back button
            // would, then lets the UI settle.
            val atras = { escenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
            pestana("Calendario")
            compose.onNodeWithText("Todos los cursos").assertExists()
            pestana("Mensajes")
            compose.onNodeWithText("Mensajes directos y avisos").assertExists()
            pestana("Más")
            compose.onNodeWithText("Cerrar sesión").assertExists()
            // Back from a tab other than Inicio returns to the dashboard.
            atras()
            compose.onNodeWithText("Mis instituciones").assertExists()
            // Inicio → materias → Pizarra: back returns to the materias, the arrow to Inicio.
            compose.onNodeWithText("Ver materias").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Materias que enseñás").assertExists()
            pestana("Pizarra")
            compose.onNodeWithText("Tengo un código de curso o pizarra").assertExists()
            atras()
            compose.onNodeWithText("Materias que enseñás").assertExists()
            compose.onNodeWithContentDescription("Volver").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Mis instituciones").assertExists()
        }
    }

    /**
     * Mimics the extras of a push notification. pizarraId may be null, and institucion carries a
     * prefix before the school name.
     */
    private fun aviso(tipo: String, pizarraId: String? = null) = Intent()
        .putExtra("tipo", tipo).putExtra("pizarraId", pizarraId).putExtra("institucion", "Secundario - Normal 1")
        .putExtra("turno", "Mañana").putExtra("division", "3A")

    @Test
    fun avisoDeNotificacionAbreLaPizarraDelCurso() {
        sembrarDocente()
        // Signs in through FirebaseAuth directly, so the activity opens with a session and goes to
        // the notification's destination.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@escuela.edu.ar", "clave-segura")
        abrir(aviso("mensaje_curso")).use {
            // The header joins the division and turno extras, 3A and Mañana.
            seVe("3A · Turno Mañana")
            compose.onNodeWithText("Tengo un código de curso o pizarra").assertExists()
        }
        // Only a course message names a course, and an uppercase pizarraId is no board id.
        abrir(aviso("documento_publicado", "ABCDEF0123456789ABCDEF0123456789")).use {
            seVe("Normal 1")
            compose.onNodeWithText("Mis instituciones").assertExists()
            compose.onNodeWithText("Tengo un código de curso o pizarra").assertDoesNotExist()
        }
        // A student who joined the board lands on its TPs from a tp_nuevo notice.
        FirebaseAuth.getInstance().signOut()
        val xq = Xq(compose)
        xq.alumno("beto@escuela.edu.ar", "Beto Gómez")
        // unirAlumno returns the id of the board beto joined, and the tp_nuevo notice then carries
        // it.
        val pizarraId = xq.unirAlumno("ana@escuela.edu.ar", "beto@escuela.edu.ar")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("beto@escuela.edu.ar", "clave-segura")
        abrir(aviso("tp_nuevo", pizarraId)).use {
            // The board has no TPs yet, so its empty-state text is shown.
            seVe("Todavía no hay trabajos prácticos.")
            compose.onNodeWithText("Trabajos prácticos").assertExists()
        }
    }
}
