/*
 * Holds shared values for the main dashboard screen: which tabs count as main, column widths, a
 * helper that finds the hosting Activity, a saver for attendance marks, and fixed default flows
 * for lock, fingerprint account and signature request.
 */
package com.valdaro.xq.ui.main

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.ui.unit.dp
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.PedidoFirma
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Pestañas principales del tablero. */
private val PANTALLAS_PRINCIPALES = setOf(
    DashboardSection.INICIO, DashboardSection.MENSAJES, DashboardSection.MAS,
)

/** Ancho de la columna «Evaluativo». */
internal val ANCHO_EVALUATIVO = 88.dp

/** Ancho de la columna «Nº». */
internal val ANCHO_NUMERO = 40.dp

/** Sube por la cadena de ContextWrapper hasta dar con la Activity, o devuelve el último contexto. */
internal fun Context.findActivityContext(): Context {
    var current = this
    // An Activity is itself a ContextWrapper, so it is caught inside the loop before being
    // unwrapped further.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        // Steps one wrapper inward; the chain ends at a context that is not a ContextWrapper.
        current = current.baseContext
    }
    // Reached only when no Activity was found, so callers cannot assume an Activity result.
    return current
}

/**
 * Guarda las marcas de asistencia para que sobrevivan a la recreación de la pantalla.
 */
private val MarcasAsistenciaSaver: Saver<Map<String, String>, Any> = mapSaver(
    save = { it },
    restore = { marcas -> marcas.mapValues { it.value as String } }
)

/** Web client id de respaldo. */
private const val FALLBACK_WEB_CLIENT_ID =
    "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * Typed as read-only StateFlow, so it keeps the default EstadoBloqueo() value.
 */
private val SIN_CONTROL_DE_BLOQUEO: StateFlow<EstadoBloqueo> = MutableStateFlow(EstadoBloqueo())

/** Flujo vacío: ninguna cuenta vinculada a la huella. */
private val SIN_CUENTA_CON_HUELLA: StateFlow<CuentaConHuella?> = MutableStateFlow(null)

/** Flujo vacío: ningún pedido de firma pendiente. */
private val SIN_PEDIDO_DE_FIRMA: StateFlow<PedidoFirma?> = MutableStateFlow(null)
