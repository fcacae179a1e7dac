package com.valdaro.xq.data

import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Clasifica un [Exception] lanzado al chequear una huella en el servidor y devuelve el mensaje del
 * servidor junto con un indicador.
 *
 * - `FAILED_PRECONDITION` → mensaje del servidor y `true`.
 * - `PERMISSION_DENIED` → mensaje del servidor y `false`.
 * - Otros códigos, excepciones sin mensaje útil o que no son [FirebaseFunctionsException] → null.
 */
fun rechazoIngresoHuella(e: Exception): Pair<String, Boolean>? {
    val ffe = e as? FirebaseFunctionsException ?: return null
    // A null or blank message returns null even for FAILED_PRECONDITION or PERMISSION_DENIED, so a
    // returned text is never empty.
    val message = ffe.message?.takeIf { it.isNotBlank() } ?: return null
    return when (ffe.code) {
        FirebaseFunctionsException.Code.FAILED_PRECONDITION -> message to true
        FirebaseFunctionsException.Code.PERMISSION_DENIED -> message to false
        else -> null
    }
}
