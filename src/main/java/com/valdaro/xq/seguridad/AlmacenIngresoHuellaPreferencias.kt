/*
 * Keeps the single account allowed to sign in by fingerprint in its own private SharedPreferences
 * file, as three string entries. cuenta rebuilds the account only when a non-blank uid is stored.
 * guardarCuenta writes all three entries in one synchronous commit, and borrarCuenta empties the
 * whole file.
 */
package com.valdaro.xq.seguridad

import android.content.Context
import androidx.core.content.edit

/** [AlmacenIngresoHuella] sobre SharedPreferences (archivo privado de la app). */
class AlmacenIngresoHuellaPreferencias(context: Context) : AlmacenIngresoHuella {
    private val prefs =
        context.applicationContext.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    override fun cuenta(): CuentaConHuella? {
        // A missing or blank uid means there is no account, whatever the name and email hold; a
        // missing name or email just becomes an empty string.
        val uid = prefs.getString(CLAVE_UID, null)?.takeIf { it.isNotBlank() } ?: return null
        return CuentaConHuella(
            uid = uid,
            nombre = prefs.getString(CLAVE_NOMBRE, "") ?: "",
            email = prefs.getString(CLAVE_EMAIL, "") ?: "",
        )
    }

    override fun guardarCuenta(cuenta: CuentaConHuella) {
        // commit, no apply: la cuenta queda en disco en el acto.
        prefs.edit(commit = true) {
            putString(CLAVE_UID, cuenta.uid)
            putString(CLAVE_NOMBRE, cuenta.nombre)
            putString(CLAVE_EMAIL, cuenta.email)
        }
    }

    override fun borrarCuenta() {
        prefs.edit(commit = true) {
            // clear removes every key in this file, and with only the three entries above stored
            // here, that removes the whole account.
            clear()
        }
    }

    private companion object {
        const val ARCHIVO = "nandu_ingreso_huella"
        const val CLAVE_UID = "uid"
        const val CLAVE_NOMBRE = "nombre"
        const val CLAVE_EMAIL = "email"
    }
}
