package com.valdaro.xq.seguridad

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.valdaro.xq.ui.main.Xq
import java.security.Security
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Fingerprint sign-in (job C2) through MainActivity, with the keystore stand-in as the phone's key store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class IngresoHuellaTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val xq = Xq(compose)
    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val ingreso get() = Seguridad.ingreso(contexto)

    @Before
    fun preparar() {
        xq.limpiar()
        ShadowBiometricPrompt.reset()
        Security.addProvider(AndroidKeyStoreStandIn)
        AndroidKeyStoreStandIn.reiniciar()
        // The fingerprint sign-in lives for the whole process; another test may have left one.
        ingreso.olvidar()
        shadowOf(contexto.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(contexto.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    @After
    fun quitar() {
        xq.cerrar()
        Security.removeProvider(AndroidKeyStoreStandIn.name)
    }

    private fun huella() {
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
    }

    private fun salir() {
        xq.enVm { it.signOut() }
        xq.espera("Ingresar con huella")
        xq.espera("Entrá como Ana Pérez")
    }

    @Test
    fun inscribirSalirEntrarConHuellaYOlvidar() {
        val uid = xq.docente("ana@escuela.edu.ar", "Ana Pérez", conCurso = false)
        xq.abrir()
        xq.escribir("Correo electrónico", "ana@escuela.edu.ar")
        xq.escribir("Contraseña", "clave-segura")
        xq.tocar("Ingresar")
        // Accepting the offer turns the lock on, and that enrols this phone's key with the server.
        xq.espera("¿Querés entrar a Ñandú con tu huella?")
        xq.tocar("Activar")
        huella()
        compose.waitUntil(5_000) { ingreso.cuenta.value?.uid == uid }

        salir()
        xq.tocar("Ingresar con huella")
        huella()
        compose.waitUntil(5_000) { FirebaseAuth.getInstance().currentUser?.uid == uid }
        xq.noVe("Ingresar con huella")

        // "Usar otra cuenta" forgets it on this phone: the form is back.
        salir()
        xq.tocar("Usar otra cuenta")
        xq.espera("Correo electrónico")
        xq.noVe("Ingresar con huella")
        assertNull(ingreso.cuenta.value)

        // Signing in again with the lock on enrols a new key; when the phone loses it, the card asks
        // for the password instead and goes away, with no prompt.
        xq.ingresar("ana@escuela.edu.ar")
        compose.waitUntil(5_000) { ingreso.cuenta.value?.uid == uid }
        salir()
        AndroidKeyStoreStandIn.reiniciar()
        ShadowBiometricPrompt.reset()
        xq.tocar("Ingresar con huella")
        xq.espera("Cambiaron las huellas o el bloqueo de pantalla del celular.")
        xq.espera("Correo electrónico")
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
