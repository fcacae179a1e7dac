package com.valdaro.xq.seguridad

import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import com.google.firebase.auth.FirebaseAuth

object Seguridad {

    @Volatile
    private var instancia: ControlBloqueo? = null

    @Volatile
    private var ingreso: IngresoConHuella? = null

    /**
     * Ingreso con huella, con la llave en el Keystore de Android. Se crea bajo
     * demanda, una sola vez.
     */
    fun ingreso(context: Context): IngresoConHuella =
        ingreso ?: synchronized(this) {
            // Checked again under the lock so two threads racing here still build only one
            // instance.
            ingreso ?: IngresoConHuella(
                almacen = AlmacenIngresoHuellaPreferencias(context.applicationContext),
                llave = LlaveKeystore(),
            ).also { ingreso = it }
        }

    fun control(context: Context): ControlBloqueo =
        instancia ?: synchronized(this) {
            // Same double check: every caller shares one control, built from the application
            // context.
            instancia ?: crear(context.applicationContext).also { instancia = it }
        }

    private fun crear(appContext: Context): ControlBloqueo {
        val keyguard = appContext.getSystemService(KeyguardManager::class.java)
        val control = ControlBloqueo(
            almacen = AlmacenBloqueoPreferencias(appContext),
            reloj = { SystemClock.elapsedRealtime() },
            // Sin KeyguardManager o sin credenciales en el terminal se informa `false`.
            celularProtegido = { keyguard?.isDeviceSecure == true },
        )
        // Si Firebase ya tiene una sesión abierta, el control la recibe como
        // restaurada. Si Firebase falla, se sigue sin sesión.
        val uid = try {
            // Any Throwable, including one raised while initialising Firebase, falls back to no
            // session.
            FirebaseAuth.getInstance().currentUser?.uid
        } catch (_: Throwable) {
            null
        }
        // The restored uid is handed over before the control is published.
        if (uid != null) control.sesionRestaurada(uid)
        return control
    }
}
