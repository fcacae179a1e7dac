package com.valdaro.xq.ui.main

// Un pago de la cuenta. El monto va en centavos, nunca en float.
data class PagoCuenta(
    val id: String,
    val producto: String,
    val concepto: String,
    val estado: String,
    val centavos: Long,
    val fecha: String?,
    val operacion: String?,
    val desde: String?,
    val hasta: String?,
    val prueba: Boolean = false,
    // Resumen de la última devolución.
    val devolucionCentavos: Long? = null,
    val devolucionEstado: String? = null,
    // Código de la solicitud en curso, y su estado.
    val solicitudCodigo: String? = null,
    val solicitudEstado: String? = null,
    val devolvible: DevolvibleInfo? = null,
) {
    // Solo cuando el pago es devolvible, no hay solicitud en curso y aún no hay devolución.
    val puedePedirDevolucion: Boolean
        get() = devolvible != null && solicitudCodigo == null && devolucionEstado == null
}
