/*
 * Shows the system biometric dialog for two flows that share one BiometricPrompt. The lock flow
 * (unlock, activate, deactivate) reports to ControlBloqueo; the fingerprint sign-in reports a
 * signature to IngresoConHuella. The callback picks the flow by ingreso.esperandoFirma, so sign-in
 * takes its request through tomarPedido before authenticate runs. Both request methods return
 * false while the activity is finishing or has saved its state, and they turn a dialog exception
 * into a failure result instead of throwing. The class also maps device support to
 * DisponibilidadHuella and opens settings screens with fallbacks.
 */
package com.valdaro.xq.seguridad

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * [LectorHuella] real sobre AndroidX Biometric.
 *
 * No lanza: si el sistema no puede mostrar su diálogo, se informa como un
 * fallo del mismo tipo que una autenticación que no salió.
 */
class AutenticadorBiometrico(
    private val activity: FragmentActivity,
    private val control: ControlBloqueo,
    private val ingreso: IngresoConHuella,
) : LectorHuella {
    /**
     * Built once per instance with the activity's main executor, so every callback runs on the
     * main thread.
     */
    private val prompt =
        BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) {
                    // El mismo diálogo sirve para el desbloqueo y para entrar
                    // con huella; el ingreso se queda con la firma.
                    if (ingreso.esperandoFirma) {
                        // Null reaches completarFirma when the result carries no crypto object.
                        ingreso.completarFirma(result.cryptoObject?.signature)
                    } else {
                        control.autenticacionExitosa()
                    }
                }

                // Only ending errors arrive here; a rejected finger goes to
                // onAuthenticationFailed, which is not overridden, so the dialog keeps waiting.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // El error va a quien esté esperando: el ingreso o el bloqueo.
                    if (ingreso.esperandoFirma) {
                        ingreso.entregar(
                            ResultadoFirma.Fallida(errorHuella(errorCode), errString.toString())
                        )
                    } else {
                        // errorHuella translates the code, for example ERROR_LOCKOUT into
                        // DEMASIADOS_INTENTOS, and the system's text is passed along.
                        control.autenticacionFallida(errorHuella(errorCode), errString.toString())
                    }
                }
            },
        )

    /**
     * Any other status, such as a required security update, becomes NO_DISPONIBLE.
     */
    override fun disponibilidad(): DisponibilidadHuella =
        when (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> DisponibilidadHuella.DISPONIBLE
            // Hay sensor, falta que el usuario agregue una huella.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> DisponibilidadHuella.SIN_HUELLAS
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> DisponibilidadHuella.SIN_SENSOR
            else -> DisponibilidadHuella.NO_DISPONIBLE
        }

    override fun pedirHuella(motivo: MotivoHuella): Boolean {
        // This early exit notifies no one, unlike the failure further down, because the control
        // has not been told anything yet.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return false
        val info = datosDelPedido(motivo)
        // If the control refuses to start, no dialog is shown.
        if (!control.iniciarAutenticacion(motivo)) return false
        return try {
            prompt.authenticate(info)
            true
        } catch (e: RuntimeException) {
            // El sistema puede rechazar mostrar el diálogo; el fallo se
            // informa igual al control.
            Log.w("Nandu", "No se pudo mostrar el pedido de huella", e)
            // The system gave no message, so null is passed; the control already started in the
            // line above and is told the request ended.
            control.autenticacionFallida(ErrorHuella.OTRO, null)
            false
        }
    }

    override fun pedirFirma(pedido: PedidoFirma): Boolean {
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return false
        // Un pedido por vez.
        if (!ingreso.tomarPedido(pedido.id)) return false
        // Sin llave lista para firmar, el factor biométrico no puede correr.
        val firmador =
            try {
                // Any exception here ends as LLAVE_INVALIDADA; only the generic case is logged.
                ingreso.firmadorParaPedido()
            } catch (e: LlaveInvalidadaException) {
                ingreso.entregar(ResultadoFirma.Fallida(ErrorHuella.LLAVE_INVALIDADA))
                return false
            } catch (e: Exception) {
                Log.w("Nandu", "No se pudo preparar la llave del ingreso con huella", e)
                ingreso.entregar(ResultadoFirma.Fallida(ErrorHuella.LLAVE_INVALIDADA))
                return false
            }
        // Sin confirmación explícita después de una huella correcta.
        val info =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Entrar a Ñandú")
                .setSubtitle("Usá tu huella para ingresar a tu cuenta")
                .setAllowedAuthenticators(autenticadoresDeIngreso())
                .also { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) it.setNegativeButtonText("Cancelar") }
                .setConfirmationRequired(false)
                .build()
        return try {
            // The signer goes inside the CryptoObject, and a successful result returns it as
            // result.cryptoObject.signature.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(firmador))
            true
        } catch (e: RuntimeException) {
            Log.w("Nandu", "No se pudo mostrar el pedido de huella para ingresar", e)
            ingreso.entregar(ResultadoFirma.Fallida(ErrorHuella.OTRO))
            false
        }
    }

    /**
     * ACTIVAR is the only reason without device credential, so it is the only one that sets a
     * negative button.
     */
    private fun datosDelPedido(motivo: MotivoHuella): BiometricPrompt.PromptInfo {
        val b = BiometricPrompt.PromptInfo.Builder()
        when (motivo) {
            MotivoHuella.DESBLOQUEAR -> {
                b.setTitle("Desbloquear Ñandú")
                b.setSubtitle("Usá tu huella para ver tus datos")
                // Acá el PIN sí vale.
                b.setAllowedAuthenticators(autenticadoresConPin())
            }
            // Al activar, sin PIN: solo la huella.
            MotivoHuella.ACTIVAR -> {
                b.setTitle("Activar el desbloqueo con huella")
                b.setSubtitle("Apoyá el dedo en el lector para confirmar")
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                b.setNegativeButtonText("Cancelar")
            }
            MotivoHuella.DESACTIVAR -> {
                b.setTitle("Desactivar el desbloqueo con huella")
                b.setSubtitle("Confirmá que sos vos")
                b.setAllowedAuthenticators(autenticadoresConPin())
            }
        }
        b.setConfirmationRequired(false)
        return b.build()
    }

    /** Ajustes para que el usuario agregue una huella sin orientarse. */
    override fun abrirAjustesDeHuella() {
        // Candidates are tried in order. On API 29, for example, the list is fingerprint
        // enrollment and then security settings; on API 30 and later it starts with
        // strong-biometric enrollment.
        val candidatos =
            buildList {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    add(
                        Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                            .putExtra(
                                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                BiometricManager.Authenticators.BIOMETRIC_STRONG,
                            )
                    )
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(Intent(Settings.ACTION_FINGERPRINT_ENROLL))
                }
                add(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        abrirPrimeroDisponible(candidatos)
    }

    override fun abrirAjustesDeSeguridad() {
        abrirPrimeroDisponible(
            listOf(Intent(Settings.ACTION_SECURITY_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        )
    }

    private fun abrirPrimeroDisponible(opciones: List<Intent>) {
        for (intent in opciones) {
            // startActivity throws when no app handles the intent; runCatching moves on to the
            // next one, and if all fail nothing opens.
            val abierto = runCatching { activity.startActivity(intent) }.isSuccess
            if (abierto) return
        }
    }
}
