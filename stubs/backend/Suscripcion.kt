// Stand-in for the server's subscription callables over billing (Facturacion): the plan's state, the payments, a refund, Mercado Pago's subscribe and cancel.
package backend

import com.google.firebase.functions.FirebaseFunctionsException.Code

internal object Suscripcion {
    /** Days an expired account's files are kept before the server deletes them. */
    private const val DIAS_CONSERVACION = 15
    private const val DIA_MS = 24L * 60 * 60 * 1000

    fun obtenerEstado(p: Pedido): Any? {
        val plan = Facturacion.plan(p.autenticado())
        val terminaPrueba = plan.trialTerminaMillis
        return mapOf(
            "estado" to plan.estado,
            "accesoEscritura" to plan.accesoEscritura,
            "diasRestantesTrial" to plan.diasRestantesTrial,
            "trialDays" to Facturacion.DIAS_PRUEBA,
            "trialEndsAt" to terminaPrueba?.let(::iso),
            "pagosHabilitados" to true,
            "propietario" to true,
            "diasConservacionArchivos" to DIAS_CONSERVACION,
            "archivosEliminarDesde" to terminaPrueba?.takeIf { plan.estado == "expired" }?.let { iso(it + DIAS_CONSERVACION * DIA_MS) },
            // Paid-only features.
            "evaluativosMultipleHabilitados" to plan.pago,
        )
    }

    /** Billing records no payment, so the ledger of every account is empty. */
    fun listarMisPagos(p: Pedido): Any? {
        p.autenticado()
        return mapOf("pagos" to emptyList<Any>())
    }

    fun pedirDevolucionPago(p: Pedido): Any? {
        p.autenticado()
        val ordenId = p.texto("ordenId")
        // No payment is recorded, so no order belongs to the caller.
        throw falla(Code.NOT_FOUND, "No encontramos el pago $ordenId en tu cuenta.")
    }

    fun crearSuscripcionMercadoPago(p: Pedido): Any? {
        val uid = p.autenticado()
        val correo = p.texto("payerEmail")
        p.texto("backUrl")
        if (!correo.contains('@')) throw falla(Code.INVALID_ARGUMENT, "Ingresá un correo electrónico válido para el pago.")
        if (Facturacion.plan(uid).pago) throw falla(Code.FAILED_PRECONDITION, "Tu plan ya está activo.")
        throw falla(Code.UNAVAILABLE, "Mercado Pago no está disponible en este momento. Probá de nuevo más tarde.")
    }

    fun cancelarSuscripcionMercadoPago(p: Pedido): Any? {
        val uid = p.autenticado()
        if (!Facturacion.plan(uid).pago) throw falla(Code.FAILED_PRECONDITION, "No tenés un débito automático para cancelar.")
        throw falla(Code.UNAVAILABLE, "Mercado Pago no está disponible en este momento. Probá de nuevo más tarde.")
    }
}
