/*
 * Suspending contract to fetch, save and delete calendar data as untyped maps.
 */
package com.valdaro.xq.ui.main

/** Backend de Calendario. */
interface ServidorCalendario {
    suspend fun obtener(pedido: Map<String, Any?>): Map<*, *>
    suspend fun guardar(datos: Map<String, Any?>)
    suspend fun eliminar(id: String)
}
