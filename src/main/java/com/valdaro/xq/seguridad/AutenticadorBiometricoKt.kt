@file:JvmName("AutenticadorBiometricoKt")

package com.valdaro.xq.seguridad

import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** El lector de huella de la actividad, o null si no hay uno. */
val LocalLectorHuella: ProvidableCompositionLocal<LectorHuella?> = staticCompositionLocalOf { null }

/**
 * Qué autenticadores ofrece el diálogo de ingreso: desde Android 11, huella
 * fuerte o credencial del dispositivo; antes, solo huella fuerte.
 */
internal fun autenticadoresDeIngreso(sdk: Int = Build.VERSION.SDK_INT): Int =
    if (sdk >= Build.VERSION_CODES.R) {
        // The sdk parameter lets callers choose the branch: sdk = 29 gives BIOMETRIC_STRONG alone,
        // sdk = 30 adds DEVICE_CREDENTIAL.
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    }

/**
 * Used for unlocking and disabling. Only P and Q add BIOMETRIC_WEAK; every other level, including
 * those below P, gets strong plus device credential.
 */
internal fun autenticadoresConPin(sdk: Int = Build.VERSION.SDK_INT): Int =
    if (sdk == Build.VERSION_CODES.P || sdk == Build.VERSION_CODES.Q) {
        // Antes de Android 11 DEVICE_CREDENTIAL no se podía pedir junto con
        // BIOMETRIC_STRONG, y el factor débil era la única opción.
        @Suppress("DEPRECATION")
        (BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

/**
 * Any code not listed maps to OTRO.
 */
internal fun errorHuella(codigo: Int): ErrorHuella =
    when (codigo) {
        BiometricPrompt.ERROR_USER_CANCELED,
        BiometricPrompt.ERROR_CANCELED,
        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
        -> ErrorHuella.CANCELADO

        // Nadie registró una huella.
        BiometricPrompt.ERROR_NO_BIOMETRICS -> ErrorHuella.SIN_HUELLAS

        // Permanent lockout is BLOQUEADA; the temporary ERROR_LOCKOUT below maps to
        // DEMASIADOS_INTENTOS instead.
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> ErrorHuella.BLOQUEADA

        BiometricPrompt.ERROR_TIMEOUT -> ErrorHuella.TIEMPO_AGOTADO

        // El teléfono no tiene bloqueo de pantalla configurado.
        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> ErrorHuella.SIN_BLOQUEO_DE_PANTALLA

        BiometricPrompt.ERROR_HW_UNAVAILABLE,
        BiometricPrompt.ERROR_HW_NOT_PRESENT,
        BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED,
        -> ErrorHuella.NO_DISPONIBLE

        // Bloqueo temporal tras varios intentos fallidos.
        BiometricPrompt.ERROR_LOCKOUT -> ErrorHuella.DEMASIADOS_INTENTOS

        else -> ErrorHuella.OTRO
    }
