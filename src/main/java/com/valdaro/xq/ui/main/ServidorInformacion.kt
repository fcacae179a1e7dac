package com.valdaro.xq.ui.main

/** Backend de Informacion de la pizarra. */
interface ServidorInformacion {
    /**
     * Both obtener and gestionar return the backend reply as untyped maps.
     */
    suspend fun obtener(datos: Map<String, Any?>): Map<*, *>
    suspend fun gestionar(datos: Map<String, Any?>): Map<*, *>
    suspend fun enlaceCalendario(regenerar: Boolean): Map<*, *>
}
