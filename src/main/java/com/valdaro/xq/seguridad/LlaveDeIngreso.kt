package com.valdaro.xq.seguridad

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

/**
 * La llave privada del celular, aislada detrás de una interfaz.
 *
 * Lo único que se hace con ella es pedirle que firme algo, con el [Signature] que entrega.
 */
interface LlaveDeIngreso {

    /**
     * Genera una llave nueva, que exige autenticación en cada uso, y devuelve su cara pública
     * en Base64. Pisa la anterior.
     */
    fun crear(): String

    /**
     * Un firmador listo para firmar con la llave de [crear].
     *
     * Puede tirar [LlaveInvalidadaException] si la llave ya no sirve.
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
    /**
     * IngresoConHuella keeps the returned signer for one pedido, feeds it the message once and
     * signs. LlaveInvalidadaException marks a missing or unusable key; the other exceptions come
     * from KeyStore and Signature setup.
     */
    fun firmador(): Signature

    /** ¿Hay una llave guardada? */
    fun existe(): Boolean

    /** Borra la llave. */
    fun borrar()
}
