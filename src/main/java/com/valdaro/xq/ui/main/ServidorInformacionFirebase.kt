/*
 * Implements ServidorInformacion by sending each payload to llamarFuncion under a fixed function
 * name, turning a null reply into an empty map.
 */
package com.valdaro.xq.ui.main

/** Implementacion de Informacion sobre Firebase. */
object ServidorInformacionFirebase : ServidorInformacion {
    override suspend fun obtener(datos: Map<String, Any?>): Map<*, *> =
        llamarFuncion("obtenerInformacionPizarra", datos) ?: emptyMap<Any?, Any?>()

    override suspend fun gestionar(datos: Map<String, Any?>): Map<*, *> =
        llamarFuncion("gestionarInformacionPizarra", datos) ?: emptyMap<Any?, Any?>()

    /**
     * The regenerar key is sent only when it is true; false sends an empty payload instead of
     * regenerar set to false.
     */
    override suspend fun enlaceCalendario(regenerar: Boolean): Map<*, *> =
        llamarFuncion(
            "enlaceCalendarioClases",
            if (regenerar) mapOf("regenerar" to true) else emptyMap(),
        ) ?: emptyMap<Any?, Any?>()
}
