@file:JvmName("ControlBloqueoKt")

package com.valdaro.xq.seguridad

/** Las demoras que ofrece el selector. */
val DEMORAS_BLOQUEO_MS = listOf(0L, 60_000L, 5 * 60_000L)
/**
 * This must be one of DEMORAS_BLOQUEO_MS, or demoraValida would return a delay the selector does
 * not offer.
 */
const val DEMORA_PREDETERMINADA_MS = 60_000L

/** Un valor que no está en el selector vuelve a la demora predeterminada. */
fun demoraValida(ms: Long) = if (ms in DEMORAS_BLOQUEO_MS) ms else DEMORA_PREDETERMINADA_MS

/**
 * El aviso tras fallar la huella al activar o desactivar el desbloqueo. Al cancelar no hay
 * aviso.
 */
fun avisoErrorHuella(motivo: MotivoHuella, error: ErrorHuella, detalle: String?): AvisoBloqueo? {
    val resto = when (error) {
        // The return leaves the whole function, so cancelling yields no notice at all.
        ErrorHuella.CANCELADO -> return null // salió por su propio pie: no tiene nada que leer
        ErrorHuella.DEMASIADOS_INTENTOS, ErrorHuella.BLOQUEADA ->
            "hubo demasiados intentos. Probá de nuevo en unos minutos."
        ErrorHuella.SIN_HUELLAS -> "no hay huellas registradas en el celular."
        ErrorHuella.NO_DISPONIBLE, ErrorHuella.SIN_BLOQUEO_DE_PANTALLA ->
            "el lector de huellas no está disponible."
        ErrorHuella.TIEMPO_AGOTADO -> "se agotó el tiempo para apoyar el dedo."
        // The detail is trimmed, lowercased at the start and given a final period. For example, "
        // Sensor error" becomes "...: sensor error.", and a blank detail uses the default text.
        ErrorHuella.LLAVE_INVALIDADA, ErrorHuella.OTRO ->
            // El detalle va después de los dos puntos: empieza en minúscula y termina en punto.
            detalle?.trim()?.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.lowercase() }
                ?.let { if (it.endsWith(".")) it else "$it." }
                ?: "no se pudo comprobar tu huella."
    }
    // Any reason other than DESACTIVAR, in practice ACTIVAR, reads as "not turned on".
    val contexto = if (motivo == MotivoHuella.DESACTIVAR) {
        "El desbloqueo con huella sigue activado"
    } else {
        "No se activó el desbloqueo con huella"
    }
    return AvisoBloqueo("$contexto: $resto", true)
}

/** Los textos que se muestran sobre la cortina cuando falla el desbloqueo. */
fun mensajeErrorDesbloqueo(error: ErrorHuella, detalle: String?): String? = when (error) {
    // Salió por su propio pie: no hay nada que mostrarle.
    ErrorHuella.CANCELADO -> null
    ErrorHuella.DEMASIADOS_INTENTOS ->
        "Hubo demasiados intentos. Esperá unos segundos y volvé a probar, o usá el PIN del celular."
    ErrorHuella.BLOQUEADA ->
        "La huella quedó bloqueada por muchos intentos. Usá el PIN, patrón o contraseña del celular."
    ErrorHuella.SIN_HUELLAS ->
        "No hay huellas registradas en el celular. Usá el PIN, patrón o contraseña del celular."
    ErrorHuella.NO_DISPONIBLE ->
        "El lector de huellas no está disponible en este momento. Volvé a intentar."
    ErrorHuella.SIN_BLOQUEO_DE_PANTALLA ->
        "El celular no tiene PIN, patrón ni contraseña."
    ErrorHuella.TIEMPO_AGOTADO ->
        "Se agotó el tiempo para apoyar el dedo. Tocá la huella para intentar de nuevo."
    // Here the detail stands alone, so it is only trimmed and keeps its capital letter.
    ErrorHuella.LLAVE_INVALIDADA, ErrorHuella.OTRO ->
        detalle?.trim()?.takeIf { it.isNotEmpty() }
            ?: "No se pudo comprobar tu huella. Volvé a intentar."
}

/** Lo mismo de arriba, pero para quien ingresa a la app con la huella. */
fun mensajeErrorIngresoHuella(error: ErrorHuella, detalle: String?): String? = when (error) {
    // Salió por su propio pie: no hay nada que mostrarle.
    ErrorHuella.CANCELADO -> null
    ErrorHuella.DEMASIADOS_INTENTOS, ErrorHuella.BLOQUEADA ->
        "Hubo demasiados intentos con la huella. Probá más tarde o ingresá con tu contraseña o con Google."
    ErrorHuella.SIN_HUELLAS, ErrorHuella.NO_DISPONIBLE, ErrorHuella.SIN_BLOQUEO_DE_PANTALLA ->
        "No se puede usar la huella en este momento. Ingresá con tu contraseña o con Google."
    ErrorHuella.TIEMPO_AGOTADO ->
        "Se agotó el tiempo para apoyar el dedo. Volvé a intentar."
    // Only the sign-in text separates LLAVE_INVALIDADA from OTRO.
    ErrorHuella.LLAVE_INVALIDADA ->
        "Cambiaron las huellas o el bloqueo de pantalla del celular. Por seguridad, ingresá con tu contraseña o con Google; después podés volver a activar la huella."
    ErrorHuella.OTRO ->
        detalle?.trim()?.takeIf { it.isNotEmpty() }
            ?: "No se pudo comprobar tu huella. Volvé a intentar."
}
