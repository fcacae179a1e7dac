@file:JvmName("SessionRepositoryKt")

package com.valdaro.xq.data

import com.google.firebase.functions.FirebaseFunctionsException

// ---- Detección del error de límite de sesiones de la Cloud Function --

/**
 * Una `RESOURCE_EXHAUSTED` cuyo `details` trae `limite:true` es el límite
 * de sesiones (con la lista de sesiones). Devuelve null si el error
 * no es de ese tipo.
 */
fun limiteDeSesiones(e: FirebaseFunctionsException): LimiteSesionesException? {
    // Any other code yields null, even when details carry limite:true.
    if (e.code != FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED) return null
    return limiteDeSesiones(e.details, e.message)
}

/**
 * Detección del límite desde los datos crudos del error.
 */
fun limiteDeSesiones(details: Any?, message: String?): LimiteSesionesException? {
    val data = details as? Map<*, *> ?: return null
    // Only a boolean true counts; a string "true" or 1 does not.
    if (data["limite"] != true) return null
    // A missing or non-numeric maximo falls back to 6, matching the SesionesAbiertas default.
    val maximo = (data["maximo"] as? Number)?.toInt() ?: 6
    return LimiteSesionesException(
        maximo,
        leerSesiones(data["sesiones"]),
        message
            ?: "Llegaste al máximo de $maximo sesiones abiertas.",
    )
}

/** Lee la respuesta con las sesiones abiertas de la cuenta. */
fun leerSesionesAbiertas(data: Map<*, *>): SesionesAbiertas = SesionesAbiertas(
    sesiones = leerSesiones(data["sesiones"]),
    maximo = (data["maximo"] as? Number)?.toInt() ?: 6,
    multisesion = data["multisesion"] == true,
    cerrada = data["cerrada"] as? String,
)

private fun leerSesiones(valor: Any?): List<SesionAbierta> {
    val lista = valor as? List<*> ?: emptyList<Any?>()
    val out = mutableListOf<SesionAbierta>()
    for (raw in lista) {
        // Entries that are not maps or lack a string id are skipped rather than failing the whole
        // list.
        val s = raw as? Map<*, *> ?: continue
        val id = s["id"] as? String ?: continue
        // Any tipo other than "movil", including a missing one, becomes "web".
        val tipo = if (s["tipo"] == "movil") "movil" else "web"
        val nombre = (s["nombre"] as? String)?.takeIf { it.isNotBlank() }
            ?: if (tipo == "movil") "Celular" else "Navegador"
        val desde = s["desde"] as? String
        val actual = s["actual"] == true
        out += SesionAbierta(id, tipo, nombre, desde, actual)
    }
    return out
}

/**
 * Fecha ISO en UTC con milisegundos → epoch ms; null si falta o no se
 * puede leer.
 */
fun parseIsoMillis(iso: String?): Long? {
    if (iso == null) return null
    return runCatching {
        // Input without a fraction part or without a literal trailing Z yields null. Each call
        // builds its own formatter because SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(iso)?.time
    }.getOrNull()
}
