@file:JvmName("IngresoConHuellaKt")

package com.valdaro.xq.seguridad

/**
 * Any change to the prefix, field order or separator changes the signed bytes.
 */
private const val PREFIJO_MENSAJE_HUELLA = "nandu-ingreso-huella:v1"

/**
 * Texto exacto que la llave firma: el prefijo, [uid], [deviceId] y [desafio], separados
 * por `|`.
 */
fun mensajeIngresoHuella(uid: String, deviceId: String, desafio: String): ByteArray =
    "$PREFIJO_MENSAJE_HUELLA|$uid|$deviceId|$desafio".toByteArray(Charsets.UTF_8)
