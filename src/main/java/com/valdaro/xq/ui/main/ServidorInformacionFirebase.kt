package com.valdaro.xq.ui.main

/** Implementacion de Informacion sobre Firebase. */
object ServidorInformacionFirebase : ServidorInformacion {
    override suspend fun obtener(datos: Map<String, Any?>): Map<*, *> =
        llamarFuncion("obtenerInformacionPizarra", datos)

    override suspend fun gestionar(datos: Map<String, Any?>): Map<*, *> =
        llamarFuncion("gestionarInformacionPizarra", datos)

    /**
     * When regenerar is false the payload is empty, so the key is absent rather than false.
     */
    override suspend fun enlaceCalendario(regenerar: Boolean): Map<*, *> =
        llamarFuncion(
            "enlaceCalendarioClases",
            if (regenerar) mapOf("regenerar" to true) else emptyMap(),
        )
}
