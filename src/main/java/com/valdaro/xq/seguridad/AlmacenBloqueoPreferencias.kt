/*
 * Keeps the lock settings in one private SharedPreferences file. The on/off flag and the "already
 * offered" flag are stored per account, by appending the uid to a key prefix. The delay and the
 * hide-content flag are shared by the whole device. Only the on/off flag is written synchronously
 * with commit; the other writers use the asynchronous default of edit.
 */
package com.valdaro.xq.seguridad

import android.content.Context
import androidx.core.content.edit

/** [AlmacenBloqueo] sobre SharedPreferences (archivo privado de la app). */
class AlmacenBloqueoPreferencias(context: Context) : AlmacenBloqueo {
    private val prefs =
        context.applicationContext.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    /**
     * The key is the prefix followed by the uid, so uid "abc" reads "activo_abc"; an account that
     * was never saved reads as false.
     */
    override fun activoPara(uid: String): Boolean =
        prefs.getBoolean(CLAVE_ACTIVO + uid, false)

    override fun guardarActivo(uid: String, activo: Boolean) {
        prefs.edit(commit = true) { putBoolean(CLAVE_ACTIVO + uid, activo) }
    }

    override fun ofrecidoPara(uid: String): Boolean =
        prefs.getBoolean(CLAVE_OFRECIDO + uid, false)

    override fun marcarOfrecido(uid: String) {
        // This write is asynchronous, so a read in the same process sees it at once, but it may
        // not be on disk yet if the process dies.
        prefs.edit { putBoolean(CLAVE_OFRECIDO + uid, true) }
    }

    // Por defecto, un minuto.
    override fun demoraMs(): Long =
        prefs.getLong(CLAVE_DEMORA, 60_000L)

    override fun guardarDemora(ms: Long) {
        prefs.edit { putLong(CLAVE_DEMORA, ms) }
    }

    override fun ocultarContenido(): Boolean =
        prefs.getBoolean(CLAVE_OCULTAR, false)

    override fun guardarOcultarContenido(ocultar: Boolean) {
        prefs.edit { putBoolean(CLAVE_OCULTAR, ocultar) }
    }

    private companion object {
        const val ARCHIVO = "nandu_bloqueo_huella"
        const val CLAVE_ACTIVO = "activo_"
        const val CLAVE_OFRECIDO = "ofrecido_"
        const val CLAVE_DEMORA = "demora_ms"
        const val CLAVE_OCULTAR = "ocultar_contenido"
    }
}
