/*
 * Robolectric tests that drive MainActivity through account creation, sign-in, Google sign-in,
 * password recovery, email verification and session limits. Each test seeds what it needs through
 * AuthServer and the "default" Firestore instance, launches the activity with abrir, then works
 * only through visible text: it types into fields found by their label and taps the last node
 * showing a given text. Assertions check both the screen and what lies behind it, such as
 * AuthServer.outbox, FirebaseAuth's current user, sesionesMoviles documents and subscribed topics.
 * reiniciarStandIns runs before each test and the scenario is closed after it.
 */
package com.valdaro.xq

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.valdaro.xq.fcm.FcmCourseManager
import com.valdaro.xq.ui.main.MainScreenViewModel
import com.valdaro.xq.ui.main.pagarPlan
import com.valdaro.xq.ui.main.reiniciarStandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import java.util.Date

/** Accounts and sessions (jobs B2–B9), each from MainActivity's sign-in screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp-xhdpi")
class CuentaSesionTest {
    /**
     * An empty rule launches nothing itself; abrir starts MainActivity, and the rule then reaches
     * that activity's compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * A getter, so each use calls FirebaseFirestore.getInstance("default") again instead of
     * keeping one instance from construction.
     */
    private val db get() = FirebaseFirestore.getInstance("default")
    /**
     * Only tests that call abrir set this, so cerrar must check it before closing.
     */
    private lateinit var escenario: ActivityScenario<MainActivity>

    /**
     * The outbox.single() checks in the tests depend on the outbox holding only the current test's
     * mails.
     */
    @Before
    fun limpiar() = reiniciarStandIns()

    @After
    fun cerrar() {
        // A test that fails before abrir leaves escenario unset, and closing it without this check
        // would throw.
        if (::escenario.isInitialized) escenario.close()
    }

    private fun abrir() {
        // A launcher intent aimed explicitly at MainActivity, the same way a tap on the app icon
        // starts it.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(contexto, MainActivity::class.java)
        escenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    private fun docente(verificado: Boolean = true): String {
        // The password matches ingresar's default, so tests can sign in with just the email;
        // verificado = false makes the account show the unverified notice.
        val uid = AuthServer.seedAccount("ana@escuela.edu.ar", "clave-segura", "Ana Pérez", emailVerified = verificado)
        // Writes the profile with rol "docente" next to the auth account; tests seeded this way
        // expect the dashboard right after signing in.
        db.collection("usuarios").document(uid).set(mapOf("uid" to uid, "email" to "ana@escuela.edu.ar", "rol" to "docente", "displayName" to "Ana Pérez"))
        return uid
    }

    /** Sessions already open elsewhere: id → name, all in browsers. */
    private fun sesionesWeb(uid: String, vararg nombres: Pair<String, String>) {
        // Each pair becomes one entry in equipos, keyed by its id: "w3" to "Navegador 3" gives
        // equipos["w3"] with tipo "web", nombre "Navegador 3" and the current time. The set call
        // replaces any earlier document.
        val equipos = nombres.associate { (id, nombre) -> id to mapOf("tipo" to "web", "nombre" to nombre, "desde" to Timestamp(Date())) }
        db.collection("sesionesMoviles").document(uid).set(mapOf("equipos" to equipos, "multisesion" to true))
    }

    /**
     * Waits up to 5 seconds for any node whose text contains texto, so a test can match the start
     * of a longer message.
     */
    private fun espera(texto: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun escribir(etiqueta: String, valor: String) =
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextClearance().also {
            compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)
        }

    /** Taps the last node with [texto] (the button below the same words as a heading). */
    private fun tocar(texto: String) {
        val nodos = compose.onAllNodesWithText(texto)
        // The last match is the one tapped. For "Cerrar sesión" that is the dialog's button, not
        // its title. With no match, the index is -1 and the call throws.
        val nodo = nodos[nodos.fetchSemanticsNodes().size - 1]
        // Scrolling fails on nodes outside a scrollable container; runCatching ignores that so the
        // click still happens.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
        compose.waitForIdle()
    }

    private fun ingresar(email: String, clave: String = "clave-segura") {
        escribir("Correo electrónico", email)
        escribir("Contraseña", clave)
        tocar("Ingresar")
    }

    private fun enElTablero() {
        espera("Mis instituciones")
        // The "Ahora no" prompt may or may not appear, so it is dismissed only when present.
        if (compose.onAllNodesWithText("Ahora no").fetchSemanticsNodes().isNotEmpty()) tocar("Ahora no")
    }

    private fun abrirSeccion(nombre: String) {
        // Requires a click action, so a heading with the same words is never the node tapped.
        compose.onAllNodes(hasText(nombre) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    private fun crearCuenta(email: String, clave: String, repetida: String = clave) {
        escribir("Correo electrónico", email)
        escribir("Contraseña", clave)
        escribir("Repetí la contraseña", repetida)
        tocar("Crear cuenta")
    }

    @Test
    fun creaCuentaEligeRolYLlegaAlTablero() {
        abrir()
        tocar("Crear cuenta")
        crearCuenta("nueva@escuela.edu.ar", "clave-segura")
        espera("Elegí cómo vas a usar Ñandú.")
        // single() fails on zero or several mails, so exactly one verification mail must have been
        // sent.
        val correo = AuthServer.outbox.single()
        assertEquals("nueva@escuela.edu.ar" to "verifyEmail", correo.to to correo.mode)
        // The display name is expected to be the email's local part, "nueva".
        assertEquals("nueva", AuthServer.getUserByEmail(correo.to)?.displayName)

        tocar("Docente")
        // The role screen's only toggleable node must be ticked before Continuar.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tocar("Continuar")
        enElTablero()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("docente", db.collection("usuarios").document(uid).get().result.getString("rol"))
    }

    @Test
    fun registroRechazaClavesDistintasCortasYCorreoExistente() {
        docente()
        abrir()
        tocar("Crear cuenta")
        crearCuenta("nueva@escuela.edu.ar", "clave-segura", "clave-segur")
        espera("Las contraseñas no coinciden.")
        crearCuenta("nueva@escuela.edu.ar", "corta")
        espera("La contraseña necesita al menos 8 caracteres.")
        crearCuenta("ana@escuela.edu.ar", "clave-segura")
        espera("Ya hay una cuenta con ese correo: ingresá con tu contraseña.")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /**
     * The phone's Google account provider can't be had here, so this phone has no credential
     * service: the request fails and the form comes back with the code's own message.
     */
    @Test
    fun googleSinProveedorDeCuentasEnElCelular() {
        // Without the "credential" system service, Google sign-in has no provider on this phone.
        ShadowServiceManager.setServiceAvailability("credential", false)
        abrir()
        tocar("Ingresar con Google")
        espera("No se pudo usar tu cuenta de Google.")
        // Once the failure is shown, isAuthenticating must be false again so the buttons are
        // enabled.
        escenario.onActivity { assertFalse(ViewModelProvider(it)[MainScreenViewModel::class.java].dashboardState.value.isAuthenticating) }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun recuperaLaContrasenaPorCorreo() {
        docente()
        abrir()
        tocar("¿Olvidaste tu contraseña?")
        // The first tap, made with an empty email, only asks for an address.
        espera("Escribí arriba tu correo")
        escribir("Correo electrónico", "ana@escuela.edu.ar")
        tocar("¿Olvidaste tu contraseña?")
        espera("Te enviamos un correo para cambiar tu contraseña.")
        val correo = AuthServer.outbox.single()
        assertEquals("ana@escuela.edu.ar" to "resetPassword", correo.to to correo.mode)
        // Following the reset link sets "clave-nueva-1", which must then work for signing in.
        AuthServer.openLink(correo.link, "clave-nueva-1")
        ingresar("ana@escuela.edu.ar", "clave-nueva-1")
        enElTablero()
    }

    @Test
    fun correoSinVerificarSeInformaYElVerificadoSeRecoge() {
        docente(verificado = false)
        abrir()
        ingresar("ana@escuela.edu.ar")
        enElTablero()
        abrirSeccion("Más")
        abrirSeccion("Mi cuenta")
        espera("Todavía no verificaste este correo.")
        tocar("Enviar correo de verificación")
        espera("Te enviamos un correo a ana@escuela.edu.ar")
        AuthServer.openLink(AuthServer.outbox.single { it.mode == "verifyEmail" }.link)
        // Back from the mail app, the screen checks the address again.
        escenario.moveToState(Lifecycle.State.CREATED)
        escenario.moveToState(Lifecycle.State.RESUMED)
        espera("Correo verificado")
        espera("Listo: tu correo quedó verificado.")
    }

    @Test
    fun septimaSesionPideCerrarUnaParaEntrar() {
        val uid = docente()
        pagarPlan(uid)
        // Array(6) seeds browsers w0 to w5, so this phone would be the seventh session.
        sesionesWeb(uid, *Array(6) { "w$it" to "Navegador $it" })
        abrir()
        ingresar("ana@escuela.edu.ar")
        espera("Demasiadas sesiones abiertas")
        tocar("Cancelar")
        // Cancelling leaves no user signed in, and the message gives the count of 6.
        espera("No se inició la sesión: tu cuenta ya tiene 6 sesiones abiertas.")
        assertNull(FirebaseAuth.getInstance().currentUser)

        ingresar("ana@escuela.edu.ar")
        espera("Demasiadas sesiones abiertas")
        tocar("Navegador 3")
        tocar("Cerrar sesión y entrar")
        enElTablero()
        espera("Se cerró la sesión en Navegador 3.")
        val equipos = db.collection("sesionesMoviles").document(uid).get().result.get("equipos") as Map<*, *>
        // Six entries remain: the five seeded browsers other than w3, plus one added by this
        // sign-in.
        assertEquals(6, equipos.size)
        assertFalse("w3" in equipos)
    }

    @Test
    fun otroCelularCierraEsteYElNuevoEspera() {
        val uid = docente()
        abrir()
        ingresar("ana@escuela.edu.ar")
        enElTablero()
        // Another phone links the account: this one is signed out.
        db.collection("sesionesMoviles").document(uid).update(mapOf("deviceId" to "otro", "deviceName" to "Moto G"))
        espera("Tu cuenta se vinculó a otro celular (Moto G)")
        // The "Ingresar" button existing proves the sign-in form is back.
        compose.onNodeWithText("Ingresar").assertExists()
        // Coming back, this phone waits an hour for the other one to be unlinked.
        ingresar("ana@escuela.edu.ar")
        espera("Nuevo celular vinculado")
        espera("Se desvinculó Moto G")
        // While it waits, the new phone must not reach the dashboard.
        compose.onNodeWithText("Mis instituciones").assertDoesNotExist()
    }

    @Test
    fun sesionesAbiertasEnMiCuentaYCierreDeSesion() {
        val uid = docente()
        pagarPlan(uid)
        sesionesWeb(uid, "w1" to "Chrome en la PC")
        abrir()
        ingresar("ana@escuela.edu.ar")
        enElTablero()
        abrirSeccion("Más")
        abrirSeccion("Mi cuenta")
        espera("App Android · Este dispositivo")
        espera("Chrome en la PC")
        tocar("Cerrar")
        espera("¿Cerrar esta sesión?")
        tocar("Cerrar sesión")
        espera("Se cerró la sesión en Chrome en la PC.")
        compose.onNodeWithText("Chrome en la PC").assertDoesNotExist()

        // Más → Cerrar sesión, confirmed: back to the sign-in form, this phone's course alerts left.
        runBlocking { FcmCourseManager.subscribeCourse(contexto, "Normal 1", "Tarde", "3° B", true).getOrThrow() }
        abrirSeccion("Más")
        // This tap opens the confirmation; the next one taps the dialog's button.
        tocar("Cerrar sesión")
        espera("¿Querés cerrar la sesión en este celular?")
        tocar("Cerrar sesión")
        espera("Ingresar con Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing out must leave no messaging topics and no course topics recorded on this phone.
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())
        assertTrue(FcmCourseManager.getSubscribedTopics(contexto).isEmpty())
    }
}
