package com.valdaro.xq.seguridad

import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.WindowManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valdaro.xq.MainActivity
import com.valdaro.xq.ui.main.Xq
import com.valdaro.xq.ui.main.reiniciarStandIns
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowSystemClock

/** The app lock (job C1) through MainActivity, with Robolectric's fingerprint prompt as the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BloqueoAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun preparar() {
        reiniciarStandIns()
        // Clears any prompt a previous test left open, so huella only answers this test's prompts.
        ShadowBiometricPrompt.reset()
        // The lock control lives for the whole process; its setting may remain from another test.
        Seguridad.control(contexto).cambiarOcultarContenido(false)
        // A phone with a PIN and a strong fingerprint enrolled.
        shadowOf(contexto.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Robolectric's BiometricManager answers from this shadow: authentication is possible,
        // with strong biometrics.
        Shadow.extract<ShadowBiometricManager>(contexto.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    /**
     * Polls for 5 seconds for the text and fails on timeout.
     */
    private fun seVe(texto: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

    private fun tocar(texto: String, enMas: Boolean = false) {
        // Items in Más may sit below the bottom of a 640 dp screen, so they are scrolled into view
        // before the click.
        compose.onNodeWithText(texto).apply { if (enMas) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /** The prompt on screen answers, as the device would. */
    private fun huella(ok: Boolean) {
        // Fails with this message if the app opened no prompt. The error answer reports that the
        // finger was not placed in time.
        assertNotNull("no hay prompt de huella", ShadowBiometricPrompt.getCurrentPrompt())
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Tiempo")
        compose.waitForIdle()
    }

    @Test
    fun activarDesdeMasBloqueaAlVolverYDesbloqueaConHuella() {
        Xq(compose).docente("ana@escuela.edu.ar", "Ana Pérez", conCurso = false)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(contexto, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { escenario ->
            compose.onNodeWithText("Correo electrónico").performTextInput("ana@escuela.edu.ar")
            compose.onNodeWithText("Contraseña").performTextInput("clave-segura")
            tocar("Ingresar")
            // The offer after sign-in is declined; the switch in Más turns the lock on.
            seVe("¿Querés entrar a Ñandú con tu huella?")
            tocar("Ahora no")
            compose.onNode(hasText("Más") and isSelectable()).performClick()
            tocar("Desbloqueo con huella", enMas = true)
            // Turning the switch on opens a prompt, and only a successful answer enables the lock.
            huella(ok = true)
            seVe("Ñandú te pide la huella para abrirse.")
            tocar("Después de 1 minuto", enMas = true)
            tocar("Ocultar el contenido", enMas = true)
            // Reads the window flags on the main thread through onActivity and keeps only
            // FLAG_SECURE. The result is FLAG_SECURE while content is hidden and 0 otherwise.
            val seguro = { var f = 0; escenario.onActivity { f = it.window.attributes.flags }; f and WindowManager.LayoutParams.FLAG_SECURE }
            assertEquals(WindowManager.LayoutParams.FLAG_SECURE, seguro())

            // Away for less than the delay: no lock; for longer: the curtain covers the content.
            escenario.moveToState(Lifecycle.State.CREATED)
            // 30 seconds is under the 1-minute delay chosen above, so returning shows no curtain.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
            escenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            compose.onNodeWithText("Ñandú está bloqueado. Usá tu huella para seguir.").assertDoesNotExist()
            escenario.moveToState(Lifecycle.State.CREATED)
            // 61 seconds exceeds the delay, so returning locks.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
            escenario.moveToState(Lifecycle.State.RESUMED)
            seVe("Ñandú está bloqueado. Usá tu huella para seguir.")
            // The curtain hides the Más settings, so their switch text is gone.
            compose.onNodeWithText("Desbloqueo con huella").assertDoesNotExist()

            // The curtain asks at once; a failed prompt leaves it closed with the reason.
            huella(ok = false)
            // The timeout error becomes this message, and the curtain stays.
            seVe("Se agotó el tiempo para apoyar el dedo. Tocá la huella para intentar de nuevo.")
            tocar("Desbloquear con huella")
            huella(ok = true)
            // After success the Más settings are visible again.
            seVe("Desbloqueo con huella")
            compose.onNodeWithText("Ñandú está bloqueado. Usá tu huella para seguir.").assertDoesNotExist()

            // Turning it off asks for the fingerprint too, and the screen is no longer protected.
            tocar("Desbloqueo con huella", enMas = true)
            huella(ok = true)
            seVe("Pedir la huella para abrir Ñandú.")
            // With the lock off, FLAG_SECURE is cleared even though Ocultar el contenido was
            // turned on.
            assertEquals(0, seguro())
        }
    }
}
