package com.valdaro.xq.seguridad

/**
 * Acceso al estado persistente del bloqueo.
 *
 * El estado (encendido/apagado) se guarda con `commit()`, no con `apply()`,
 * para que quede en disco en el acto.
 */
interface AlmacenBloqueo {
    /**
     * Per-account flag, keyed by uid, so one account's choice does not carry over to another.
     */
    fun activoPara(uid: String): Boolean

    /**
     * Must be on disk before returning, under the commit rule above.
     */
    fun guardarActivo(uid: String, activo: Boolean)

    /** Si ya se le ofreció activar el bloqueo a esta cuenta (una vez por cuenta). */
    fun ofrecidoPara(uid: String): Boolean

    /** Recuerda que se le ofreció activar el bloqueo a esta cuenta. */
    fun marcarOfrecido(uid: String)

    fun demoraMs(): Long

    fun guardarDemora(ms: Long)

    fun ocultarContenido(): Boolean

    fun guardarOcultarContenido(ocultar: Boolean)
}
