package com.valdaro.xq.data

/**
 * Servidor de ingreso con huella: registro de la llave pública del
 * dispositivo, desafío y ingreso con la firma del desafío.
 */
interface ServidorIngresoHuella {
    suspend fun vincular(deviceId: String, llavePublica: String)
    suspend fun desafio(uid: String, deviceId: String): String
    /**
     * Takes the string returned by desafio together with its signature.
     */
    suspend fun ingresar(uid: String, deviceId: String, desafio: String, firma: String): String
    suspend fun desvincular()
}
