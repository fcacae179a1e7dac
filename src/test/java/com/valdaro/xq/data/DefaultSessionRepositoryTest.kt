/*
 * Checks DefaultSessionRepository in three areas. The first is the device id. The second is the
 * refusal when an account already has the maximum number of open sessions, and closing one of them
 * to get in. The third is how limiteDeSesiones reads the details of a server error.
 */
package com.valdaro.xq.data

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.AuthServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valdaro.xq.ui.main.pagarPlan
import com.valdaro.xq.ui.main.reiniciarStandIns
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultSessionRepositoryTest {
    private val repo = DefaultSessionRepository(ApplicationProvider.getApplicationContext())

    @Before
    fun limpiar() = reiniciarStandIns()

    @Test
    fun deviceIdIsAStableHashOfThisPhone() {
        // The id is 64 lowercase hex digits, and a second repository on the same context computes
        // the same value.
        assertTrue(Regex("[0-9a-f]{64}").matches(repo.deviceId))
        assertEquals(repo.deviceId, DefaultSessionRepository(ApplicationProvider.getApplicationContext()).deviceId)
    }

    @Test
    fun aFullSessionListIsReportedAndClosingOneLetsThePhoneIn() = runBlocking {
        val uid = AuthServer.seedAccount("docente@example.com", "clave123")
        pagarPlan(uid)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("docente@example.com", "clave123").await()
        // Six open web sessions, web-1 to web-6, are stored under equipos in this uid's
        // sesionesMoviles document.
        val abiertas = (1..6).associate { "web-$it" to mapOf("tipo" to "web", "nombre" to "Navegador $it") }
        FirebaseFirestore.getInstance("default").collection("sesionesMoviles").document(uid)
            .set(mapOf("equipos" to abiertas)).await()

        val limite = try {
            repo.activateThisDevice()
            fail("the seventh session must be refused")
            // fail is a Java method that Kotlin cannot see as throwing. Returning here gives this
            // branch type Nothing, so limite is typed as the exception.
            return@runBlocking
        } catch (e: LimiteSesionesException) {
            e
        }
        assertEquals(6, limite.maximo)
        assertEquals(6, limite.sesiones.size)
        assertTrue(limite.sesiones.all { it.tipo == "web" && !it.actual })

        // Naming web-3 closes it, and the result reports its name and that the phone is not left
        // waiting.
        val resultado = repo.activateThisDevice(null, "web-3")
        assertFalse(resultado.enEspera)
        assertEquals("Navegador 3", resultado.cerrada)
        assertEquals(repo.deviceId, repo.tokenDeviceId())
        val lista = repo.listarSesiones()
        assertEquals(6, lista.sesiones.size)
        // There are still six sessions: web-3 is out, and this phone is in, marked as the current
        // one of type movil.
        assertTrue(lista.sesiones.single { it.actual }.tipo == "movil")
    }

    @Test
    fun onlyAResourceExhaustedAnswerWithLimitIsTheSessionLimit() {
        val detalles = mapOf("limite" to true, "sesiones" to listOf(mapOf("id" to "x"), "basura"))
        // Entries that are not maps are dropped. Missing fields default to web, Navegador, null
        // and false, and the maximum is 6 even though the details give none.
        val limite = limiteDeSesiones(detalles, null)!!
        assertEquals(6, limite.maximo)
        assertEquals(listOf(SesionAbierta("x", "web", "Navegador", null, false)), limite.sesiones)
        // limite must be the boolean true; the string is not enough. With no details at all the
        // result is null, whatever the message.
        assertNull(limiteDeSesiones(mapOf("limite" to "true"), null))
        assertNull(limiteDeSesiones(null, "otro error"))
    }
}
