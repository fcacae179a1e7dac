package com.valdaro.xq.ui.main

/** Cotización de la suscripción en pesos para una fecha. */
data class CotizacionSuscripcion(
    val fecha: String,
    val vendedorArs: Double,
    val montoArs: Double,
)
