/*
 * Covers the account area reached from the Más menu: profile data and photo, subscription state
 * and payments, suggestions with their daily limit, and the menu's navigation. ingresar seeds an
 * account whose creation time is moved back by a given number of days, writes its user document
 * and signs in, and the trial checks depend on that age. Several checks call the view model
 * directly and then wait for snackbars with aviso, which advances the clock so messages queued
 * earlier run out.
 */
package com.valdaro.xq.ui.main

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Mi cuenta, subscription, suggestions and the Más menu, signed in as a teacher from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CuentaTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val contexto = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = FirebaseFirestore.getInstance("default")
    private val xq = Xq(compose)
    private lateinit var uid: String

    @Before
    fun limpiar() = xq.limpiar()

    @After
    fun cerrar() { xq.cerrar() }

    /**
     * The Long literal keeps the product from overflowing: at 25 days it is 2 160 000 000 ms, past
     * Int.MAX_VALUE.
     */
    private fun ingresar(creadaHaceDias: Int = 0) {
        uid = AuthServer.seedAccount(
            "ana@escuela.edu.ar", "clave-segura", "Ana Pérez", emailVerified = true,
            createdAtMillis = System.currentTimeMillis() - creadaHaceDias * 86_400_000L,
        )
        db.collection("usuarios").document(uid)
            .set(mapOf("uid" to uid, "email" to "ana@escuela.edu.ar", "rol" to "docente", "displayName" to "Ana Pérez"))
        xq.abrir()
        xq.ingresar("ana@escuela.edu.ar")
        // Waits for the teacher's home so the Más taps that follow find the menu.
        espera("Mis instituciones")
    }

    private fun modelo() = xq.vm()

    /**
     * Substring match, so a message with extra text, such as a trailing code, still counts.
     */
    private fun espera(texto: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a snackbar message: the ones before it (e.g. the profile reminder) take their time first. */
    private fun aviso(texto: String) = Tablero(compose).esperarAviso(texto)

    private fun escribir(etiqueta: String, valor: String) {
        // Scrolled into view and cleared first, since performTextInput would add to the field's
        // existing text.
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performScrollTo().performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(etiqueta)).performTextInput(valor)
    }

    /** Taps the last clickable node with [texto]. */
    private fun tocar(texto: String) {
        val nodos = compose.onAllNodes(hasText(texto) and hasClickAction())
        // Picks the last match, so a dialog's button wins over an identically labeled one behind
        // it; with no match the index is -1 and the lookup fails.
        val nodo = nodos[nodos.fetchSemanticsNodes().size - 1]
        // A scroll failure is ignored for nodes that sit outside any scrollable container.
        runCatching { nodo.performScrollTo() }
        nodo.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun abrirMas(fila: String) {
        tocar("Más")
        tocar(fila)
    }

    @Test
    fun miCuentaGuardaDatosYFotoDePerfil() {
        ingresar()
        abrirMas("Mi cuenta")
        escribir("Apellido y nombre", "Pérez, Ana María")
        escribir("Provincia", "Córdoba")
        escribir("Ciudad o localidad", "Río Cuarto")
        // onNode requires a single match, so the form has exactly one toggleable node: the consent
        // checked below as aceptaTerminosLey25326.
        compose.onNode(isToggleable()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        tocar("Guardar cambios")
        aviso("Tus datos se guardaron.")
        espera("Aceptados el")
        val perfil = db.collection("usuarios").document(uid).get().result
        assertEquals("Córdoba" to "Río Cuarto", perfil.getString("provincia") to perfil.getString("ciudad"))
        assertEquals(true, perfil.getBoolean("aceptaTerminosLey25326"))

        // The photo editor's picker hands its bytes to guardarFotoPerfil.
        val foto = ByteArray(2048) { it.toByte() }
        val ref = FirebaseStorage.getInstance().reference.child("fotosPerfil/$uid/avatar.jpg")
        // Called directly with the bytes the picker would hand over; passing null removes the
        // photo.
        modelo().guardarFotoPerfil(foto)
        aviso("Guardamos tu foto de perfil.")
        // The 1 MiB limit (1 shl 20) is well above the 2 048 bytes uploaded.
        assertArrayEquals(foto, ref.getBytes(1L shl 20).result)
        modelo().guardarFotoPerfil(null)
        aviso("Quitaste tu foto de perfil.")
        // After removal the download must fail, so the runCatching result cannot be a success.
        assertFalse(runCatching { ref.getBytes(1L shl 20).result }.isSuccess)
    }

    @Test
    fun suscripcionMuestraLaPruebaPagosYDevolucion() {
        ingresar()
        abrirMas("Suscripción")
        // An account created now reports 20 days of trial left, while one created 25 days ago
        // reports the trial over, as pruebaVencidaNoDejaEscribirNotas checks.
        espera("Período de prueba: quedan 20 días")
        espera("Todavía no hay pagos en esta cuenta.")
        val vm = modelo()
        assertTrue(vm.misPagos.value.pagos.isEmpty())
        // The order id is not among the account's payments, since misPagos is empty, so the refund
        // request is answered with a not-found message naming it.
        vm.pedirDevolucion(PagoCuenta("orden-1", "xq", "Plan mensual", "approved", 100_00, null, null, null, null), true) {}
        aviso("No encontramos el pago orden-1 en tu cuenta.")
        // Without a paid plan there is no automatic debit, so its cancel button must be absent.
        compose.onAllNodesWithText("Cancelar débito automático").assertCountEquals(0)
        tocar("Pagar con Mercado Pago")
        // Checkout is not available in the test environment, so the pay button ends in an
        // unavailable message.
        aviso("Mercado Pago no está disponible en este momento.")
    }

    /** A month the test recorded as paid by debit: listed, its refund asked for, the debit cancelled. */
    @Test
    fun planPagoPideDevolucionYCancelaElDebito() {
        ingresar()
        pagarPlan(uid)
        abrirMas("Suscripción")
        espera("Plan activo")
        espera("Pagado")
        tocar("Pedir devolución")
        // The first tap opens the confirmation and the second confirms it; the same holds for the
        // debit cancellation below.
        tocar("Pedir devolución")
        aviso("Recibimos tu pedido. Código DEV-")
        espera("Devolución pedida (DEV-")
        tocar("Cancelar débito automático")
        tocar("Cancelar débito automático")
        aviso("Se canceló el débito automático de Mercado Pago.")
        xq.noVe("Cancelar débito automático")
    }

    @Test
    fun pruebaVencidaNoDejaEscribirNotas() {
        ingresar(creadaHaceDias = 25)
        abrirMas("Suscripción")
        espera("La prueba terminó")
        espera("Sin un plan activo podés consultar tus datos, pero no crear ni modificar nada.")
        // With the trial over, guardarEvaluativo returns false and the reason appears as a
        // snackbar.
        assertFalse(modelo().guardarEvaluativo(null, "Parcial 1", "2026-05-04", "1", emptyMap()))
        aviso("Tu período de prueba terminó: activá la suscripción para cargar notas.")
    }

    @Test
    fun sugerenciaSeEnviaYElTopeDiarioFrenaLaSexta() {
        ingresar()
        abrirMas("Enviar sugerencia")
        tocar("Nueva funcionalidad")
        tocar("Reporte de error")
        escribir("Mensaje *", "El buscador de alumnos no encuentra apellidos con tilde.")
        compose.onNode(isToggleable()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        tocar("Enviar sugerencia")
        aviso("¡Gracias! Recibimos tu sugerencia. Podés enviar 4 más hoy.")
        val enviada = db.collection("sugerencias").whereEqualTo("uid", uid).get().result.documents.single()
        assertEquals("reporte_error", enviada.getString("categoria"))

        val vm = modelo()
        // The text is 11 characters with its spaces but 5 without, and the refusal shows that the
        // padding does not count toward the 10-character minimum.
        vm.enviarSugerencia("otro", "   corta   ", true) {}
        aviso("Contanos un poco más: la descripción necesita al menos 10 caracteres.")
        // One suggestion is already sent, so the first four calls succeed and the fifth hits the
        // daily cap, leaving exactly 5 stored.
        repeat(5) {
            vm.enviarSugerencia("otro", "Una idea más para la plataforma", true) {}
            // Waits for each send to finish so the next call does not overlap it.
            compose.waitUntil(5_000) { !vm.dashboardState.value.isSendingSugerencia }
        }
        aviso("Ya enviaste las 5 sugerencias de hoy. Podés enviar más mañana.")
        assertEquals(5, db.collection("sugerencias").whereEqualTo("uid", uid).get().result.size())
    }

    @Test
    fun masAbreCadaSeccionYLosTerminos() {
        ingresar()
        val vm = modelo()
        for ((fila, seccion) in listOf(
            "Mi cuenta" to DashboardSection.MI_CUENTA,
            "Suscripción" to DashboardSection.SUSCRIPCION,
            "Enviar sugerencia" to DashboardSection.SUGERENCIAS,
        )) {
            abrirMas(fila)
            assertEquals(seccion, vm.dashboardState.value.activeSection)
        }
        tocar("Más")
        tocar("Términos y condiciones")
        // nextStartedActivity pops the intent that the terms row started on the shadow of the
        // application context.
        val abierta = shadowOf(contexto).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://plataforma.example/terminos.html", abierta.action to abierta.dataString)
    }
}
