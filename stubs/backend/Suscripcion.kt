// Stand-in for the server's subscription callables over billing (Facturacion): the plan's state, the payments, a refund, Mercado Pago's subscribe and cancel.
package backend

import com.google.firebase.functions.FirebaseFunctionsException.Code

internal object Suscripcion {
    /** Days an expired account's files are kept before the server deletes them. */
    private const val DIAS_CONSERVACION = 15
    private const val DIA_MS = Facturacion.DIA_MS
    /** Days after paying in which a payment that wasn't used is refunded whole. */
    private const val DIAS_ARREPENTIMIENTO = 10

    fun obtenerEstado(p: Pedido): Any? {
        val uid = p.autenticado()
        val plan = Facturacion.plan(uid)
        val terminaPrueba = plan.trialTerminaMillis
        val debito = Facturacion.pagosDe(uid).lastOrNull { it.preapprovalId != null }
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
            "modalidadPago" to "debito".takeIf { debito?.debitoActivo == true },
            "mpPreapprovalId" to debito?.preapprovalId,
            "mpStatus" to debito?.let { if (it.debitoActivo) "authorized" else "cancelled" },
            // Paid-only features.
            "evaluativosMultipleHabilitados" to plan.pago,
        )
    }

    /** The caller's payments in the ledger, newest first; one still running without a request can be refunded. */
    fun listarMisPagos(p: Pedido): Any? {
        val ahora = System.currentTimeMillis()
        val pagos = Facturacion.pagosDe(p.autenticado()).sortedByDescending { it.fechaMillis }.map { pago ->
            mapOf(
                "id" to pago.ordenId, "centavos" to pago.centavos, "estado" to "pagado",
                "fecha" to iso(pago.fechaMillis), "desde" to iso(pago.fechaMillis), "hasta" to iso(pago.hastaMillis),
                "solicitud" to pago.solicitud?.let { mapOf("codigo" to it, "estado" to "pendiente") },
                "devolvible" to mapOf(
                    "proporcionalCentavos" to proporcional(pago, ahora), "totalCentavos" to pago.centavos,
                    "diasConsumidos" to consumidos(pago, ahora), "empezado" to true, "dentroDeArrepentimiento" to enArrepentimiento(pago, ahora),
                ).takeIf { pago.solicitud == null && pago.hastaMillis > ahora },
            )
        }
        return mapOf("pagos" to pagos)
    }

    /** A refund request for one of the caller's payments: whole within the withdrawal days when unused, else the days left. */
    fun pedirDevolucionPago(p: Pedido): Any? {
        val uid = p.autenticado()
        val ordenId = p.texto("ordenId")
        val pago = Facturacion.pagosDe(uid).firstOrNull { it.ordenId == ordenId }
            ?: throw falla(Code.NOT_FOUND, "No encontramos el pago $ordenId en tu cuenta.")
        val ahora = System.currentTimeMillis()
        val importe = if (enArrepentimiento(pago, ahora) && p.datos["sinUso"] == true) pago.centavos else proporcional(pago, ahora)
        val codigo = pago.solicitud ?: "DEV-${ordenId.takeLast(6).uppercase()}".also { pago.solicitud = it }
        return mapOf("solicitud" to mapOf("codigo" to codigo, "estado" to "pendiente", "importeCentavos" to importe))
    }

    private fun consumidos(pago: Facturacion.Pago, ahora: Long) =
        ((ahora - pago.fechaMillis) / DIA_MS).toInt().coerceIn(0, Facturacion.DIAS_PAGO)

    /** The part of the payment for the days not yet used. */
    private fun proporcional(pago: Facturacion.Pago, ahora: Long) =
        pago.centavos * (Facturacion.DIAS_PAGO - consumidos(pago, ahora)) / Facturacion.DIAS_PAGO

    private fun enArrepentimiento(pago: Facturacion.Pago, ahora: Long) = ahora - pago.fechaMillis < DIAS_ARREPENTIMIENTO * DIA_MS

    fun crearSuscripcionMercadoPago(p: Pedido): Any? {
        val uid = p.autenticado()
        val correo = p.texto("payerEmail")
        p.texto("backUrl")
        if (!correo.contains('@')) throw falla(Code.INVALID_ARGUMENT, "Ingresá un correo electrónico válido para el pago.")
        if (Facturacion.plan(uid).pago) throw falla(Code.FAILED_PRECONDITION, "Tu plan ya está activo.")
        throw falla(Code.UNAVAILABLE, "Mercado Pago no está disponible en este momento. Probá de nuevo más tarde.")
    }

    /** Stops the caller's automatic debit; the month already paid stays. */
    fun cancelarSuscripcionMercadoPago(p: Pedido): Any? {
        val uid = p.autenticado()
        val debito = Facturacion.pagosDe(uid).lastOrNull { it.debitoActivo }
            ?: throw falla(Code.FAILED_PRECONDITION, "No tenés un débito automático para cancelar.")
        debito.debitoActivo = false
        return mapOf("ok" to true)
    }
}
