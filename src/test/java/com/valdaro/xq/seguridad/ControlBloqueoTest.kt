/*
 * Unit tests of ControlBloqueo with a clock and a screen-lock flag moved by hand, plus a
 * preferences store shared by every controller built here. They check when leaving and returning
 * locks, and how fingerprint results and interruptions change the state. They also check that
 * settings carry into a new controller, and the way in when the phone has no screen lock.
 */
package com.valdaro.xq.seguridad

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlBloqueoTest {
    /**
     * Milliseconds returned as the controller's reloj; the tests move it by hand.
     */
    private var ahora = 0L
    /**
     * Whether the phone has a screen lock, as read by entrarSinBloqueoDePantalla.
     */
    private var protegido = true
    private val almacen = AlmacenBloqueoPreferencias(ApplicationProvider.getApplicationContext())

    /**
     * Each call builds a new controller over the same almacen, so stored settings carry over.
     */
    private fun control() = ControlBloqueo(almacen, reloj = { ahora }, celularProtegido = { protegido })

    /** A session with the lock switched on through the fingerprint prompt. */
    private fun conBloqueoActivo(): ControlBloqueo = control().apply {
        sesionIniciada("u1", conContrasena = true)
        assertTrue(iniciarAutenticacion(MotivoHuella.ACTIVAR))
        autenticacionExitosa()
    }

    @Test
    fun delayDecidesWhetherReturningLocks() {
        val control = conBloqueoActivo()
        assertTrue(control.estado.value.activo)
        ahora = 1_000
        control.alSalirDePrimerPlano()
        // Away 59_999 ms, just under the one-minute delay, so there is no lock on return.
        ahora = 60_999
        control.alVolverAPrimerPlano()
        assertFalse(control.estado.value.bloqueada)
        control.alSalirDePrimerPlano()
        // Away exactly 60_000 ms, so reaching the delay is enough to lock.
        ahora += 60_000
        control.alVolverAPrimerPlano()
        assertTrue(control.estado.value.bloqueada)
    }

    @Test
    fun zeroDelayLocksOnLeavingAndUnlockNeedsTheFingerprint() {
        val control = conBloqueoActivo()
        control.cambiarDemora(0)
        // With delay 0 the state is locked the moment the app leaves, before any return.
        control.alSalirDePrimerPlano()
        assertTrue(control.estado.value.bloqueada)
        control.alVolverAPrimerPlano()
        assertTrue(control.iniciarAutenticacion(MotivoHuella.DESBLOQUEAR))
        // A failure keeps it locked and records an error, and a later success clears both.
        control.autenticacionFallida(ErrorHuella.DEMASIADOS_INTENTOS)
        assertTrue(control.estado.value.bloqueada)
        assertNotNull(control.estado.value.errorDesbloqueo)
        assertTrue(control.iniciarAutenticacion(MotivoHuella.DESBLOQUEAR))
        control.autenticacionExitosa()
        assertFalse(control.estado.value.bloqueada)
        assertNull(control.estado.value.errorDesbloqueo)
    }

    @Test
    fun interruptedPromptKeepsThePendingRule() {
        val control = conBloqueoActivo()
        control.cambiarDemora(0)
        assertTrue(control.iniciarAutenticacion(MotivoHuella.DESACTIVAR))
        // Leaving while the prompt is open does not lock; the rule is taken up when it ends.
        control.alSalirDePrimerPlano()
        assertFalse(control.estado.value.bloqueada)
        // The leave that was put off while the prompt was open applies now and locks. The lock
        // stays on because DESACTIVAR never succeeded.
        control.autenticacionInterrumpida()
        assertTrue(control.estado.value.bloqueada)
        assertTrue(control.estado.value.activo)
    }

    @Test
    fun settingsAndSwitchSurviveANewController() {
        conBloqueoActivo().apply {
            cambiarDemora(30_000)
            cambiarOcultarContenido(true)
        }
        val nuevo = control()
        // The new controller reads the delay and the hidden-content setting back from the store.
        assertEquals(60_000L, nuevo.estado.value.demoraMs)
        assertTrue(nuevo.estado.value.ocultarContenido)
        // A restored session of an account with the switch on starts locked; signing in with the
        // password does not.
        nuevo.sesionRestaurada("u1")
        assertTrue(nuevo.estado.value.bloqueada)
        assertTrue(nuevo.estado.value.protegerPantalla)
        control().apply { sesionIniciada("u1", conContrasena = true) }.also {
            assertFalse(it.estado.value.bloqueada)
        }
    }

    @Test
    fun withoutScreenLockThePhoneLetsInAndSwitchesTheLockOff() {
        val control = conBloqueoActivo()
        control.cambiarDemora(0)
        control.alSalirDePrimerPlano()
        // While the phone has a screen lock, this way in is refused.
        assertFalse(control.entrarSinBloqueoDePantalla())
        protegido = false
        assertTrue(control.entrarSinBloqueoDePantalla())
        assertFalse(control.estado.value.bloqueada)
        // Besides unlocking, the switch is stored as off for u1.
        assertFalse(almacen.activoPara("u1"))
    }
}
