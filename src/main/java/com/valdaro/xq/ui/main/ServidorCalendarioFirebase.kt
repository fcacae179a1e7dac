/*
 * Implements ServidorCalendario by passing each request to llamarFuncion under a fixed function
 * name; guardar and eliminar ignore the returned map.
 */
package com.valdaro.xq.ui.main

/** Implementacion de Calendario sobre Firebase. */
object ServidorCalendarioFirebase : ServidorCalendario {
    /**
     * A null reply becomes an empty map, so obtener never returns null.
     */
    private suspend fun llamar(funcion: String, datos: Map<String, Any?>): Map<*, *> {
        return llamarFuncion(funcion, datos) ?: emptyMap<Any?, Any?>()
    }

    override suspend fun obtener(pedido: Map<String, Any?>): Map<*, *> = llamar("obtenerCalendario", pedido)

    override suspend fun guardar(datos: Map<String, Any?>) {
        llamar("guardarEventoCalendario", datos)
    }

    override suspend fun eliminar(id: String) {
        llamar("eliminarEventoCalendario", mapOf("id" to id))
    }
}
