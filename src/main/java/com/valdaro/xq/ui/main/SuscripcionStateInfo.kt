/*
 * Holds one snapshot of subscription state as an immutable data class whose defaults describe a
 * trial with write access, 20 of 20 trial days left and 15 days of file retention; its only
 * derived value, tieneDebitoAutomatico, is recomputed on each read from the payment fields.
 */
package com.valdaro.xq.ui.main

/**
 * Because && binds tighter than ||, a null modalidadPago with mpStatus "Paused" and only mpPlanId
 * set still counts as automatic debit, since the status is lowercased before the check.
 */
data class SuscripcionStateInfo(
    val estado: String = "trial",
    val accesoEscritura: Boolean = true,
    val diasRestantesTrial: Int = 20,
    val trialDays: Int = 20,
    val trialEndsAt: String = "",
    val montoArs: Double? = null,
    val cotizacionDolar: CotizacionSuscripcion? = null,
    val cotizacionReferencia: CotizacionSuscripcion? = null,
    val pagosHabilitados: Boolean = true,
    val pagosDePrueba: Boolean = false,
    val propietario: Boolean = false,
    val modalidadPago: String? = null,
    val pagoMensualHasta: String? = null,
    val estadoPagoMensual: String? = null,
    val mpPreapprovalId: String? = null,
    val mpPlanId: String? = null,
    val mpStatus: String? = null,
    val mpInitPoint: String? = null,
    val mpPayerEmail: String? = null,
    val diasConservacionArchivos: Int = 15,
    val archivosEliminarDesde: String? = null,
    val archivosEliminadosAt: String? = null,
    val evaluativosMultipleHabilitados: Boolean = false
) {
    // "debito" siempre cuenta; "mensual" nunca; si no, depende del estado de la suscripción en Mercado Pago.
    val tieneDebitoAutomatico: Boolean
        get() = modalidadPago == "debito" ||
            modalidadPago != "mensual" &&
            mpStatus?.lowercase() in listOf("authorized", "paused") &&
                (!mpPreapprovalId.isNullOrBlank() || !mpPlanId.isNullOrBlank())
}
