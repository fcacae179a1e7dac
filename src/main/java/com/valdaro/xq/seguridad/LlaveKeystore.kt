package com.valdaro.xq.seguridad

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.ECGenParameterSpec

/**
 * La llave del celular vive en el **Android KeyStore**. La app no puede leer la clave
 * privada; lo único que puede es pedirle que firme, y firmar exige autenticar al usuario.
 */
class LlaveKeystore : LlaveDeIngreso {

    /**
     * Any KeyStore failure counts as no key.
     */
    override fun existe(): Boolean = runCatching { almacen().containsAlias(ALIAS) }.getOrDefault(false)

    /**
     * Deletes first so the new pair replaces the old one under the same alias; the old public key
     * stops matching any signature.
     */
    override fun crear(): String {
        // Una llave nueva pisa la anterior.
        borrar()

        // Cada firma exige una autenticación fresca (duración 0), con biometría fuerte o
        // credencial del dispositivo.
        val fabricante = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                )
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        } else {
            // Before Android 11, a validity of -1 means authentication on every use, and only
            // biometrics can authorize it.
            @Suppress("DEPRECATION")
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(-1)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        }

        val generador = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVEEDOR)
        generador.initialize(fabricante)

        // Solo sale la cara pública; la privada queda en el KeyStore.
        val publica = generador.generateKeyPair().public.encoded
        // NO_WRAP keeps the encoded X.509 public key on a single line.
        return Base64.encodeToString(publica, Base64.NO_WRAP)
    }

    /**
     * Un firmador SHA256withECDSA iniciado con la llave privada.
     *
     * Tira [LlaveInvalidadaException] si la llave falta o fue invalidada; en ese último caso
     * también la borra.
     */
    @Throws(
        LlaveInvalidadaException::class,
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    override fun firmador(): Signature {
        // getKey returns null for a missing alias, which is reported as an invalid key.
        val clave = almacen().getKey(ALIAS, null) as? PrivateKey
            ?: throw LlaveInvalidadaException()

        // After a new fingerprint is enrolled, initSign fails with
        // KeyPermanentlyInvalidatedException; the key is deleted so existe() returns false from
        // then on.
        return try {
            Signature.getInstance("SHA256withECDSA").apply { initSign(clave) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            borrar()
            throw LlaveInvalidadaException(e)
        }
    }

    override fun borrar() {
        runCatching { almacen().deleteEntry(ALIAS) }
    }

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * A fresh instance on each call; AndroidKeyStore must be loaded with null before use.
     */
    private fun almacen(): KeyStore = KeyStore.getInstance(PROVEEDOR).apply { load(null) }

    private companion object {
        const val PROVEEDOR = "AndroidKeyStore"
        
        const val ALIAS = "nandu_ingreso_huella"
    }
}
