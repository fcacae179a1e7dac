package com.valdaro.xq.data

/**
 * Se alcanzó el máximo de sesiones abiertas. Lleva el tope y las sesiones
 * abiertas en ese momento.
 */
class LimiteSesionesException(
    val maximo: Int,
    val sesiones: List<SesionAbierta>,
    message: String,
) : Exception(message)
