/*
 * Turns the subscription state into a status line and builds the plan screen from it. The screen
 * has a summary card, then either a way to cancel automatic debit or a payment form, a refresh
 * action, the payments list and a refund dialog. Every action leaves through a callback. The
 * screen keeps only the payer email being edited and the payment chosen for a refund.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Branch order matters. An active estado or an mpStatus of "authorized" (any case) wins even if
 * estado is "expired". The deletion date is shown only when it formats to a date and no deletion
 * time is recorded yet. Zero or negative trial days fall through to "quedan 0 días".
 */
internal fun estadoSuscripcion(suscripcion: SuscripcionStateInfo): String = when {
    suscripcion.estado == "active" || suscripcion.mpStatus.equals("authorized", true) ->
        "Plan activo"
    suscripcion.estado == "expired" -> {
        val fecha = fechaCortaAr(suscripcion.archivosEliminarDesde)
        if (fecha != null && suscripcion.archivosEliminadosAt == null)
            "La prueba terminó: tus archivos se eliminan el $fecha"
        else "La prueba terminó: activá tu plan"
    }
    // An exact 1 gives the singular. For example, 3 gives "quedan 3 días".
    suscripcion.diasRestantesTrial == 1 -> "Período de prueba: queda 1 día"
    else -> "Período de prueba: quedan ${suscripcion.diasRestantesTrial} días"
}

/**
 * The plan's state, what it allows, the way to pay or to cancel the automatic debit, the account's
 * payments with their refund request, and the consumer links.
 */
@Composable
fun SuscripcionSectionView(
    docenteEmail: String,
    suscripcion: SuscripcionStateInfo,
    procesandoSuscripcion: Boolean,
    onSubscribe: (String, (String) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
    misPagos: MisPagosEstado,
    onCargarMisPagos: () -> Unit,
    onPedirDevolucion: (PagoCuenta, Boolean, () -> Unit) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // The value is kept across configuration changes and reset when docenteEmail changes. It
    // starts from the stored payer email, or the teacher's email if there is none.
    var correoPago by rememberSaveable(docenteEmail) { mutableStateOf(suscripcion.mpPayerEmail ?: docenteEmail) }
    // This is kept only with remember, so it is lost on configuration changes. When it is
    // non-null, the refund dialog is shown.
    var aDevolver by remember { mutableStateOf<PagoCuenta?>(null) }
    // This uses the same test as the first branch of estadoSuscripcion, so "Plan activo" and
    // hiding the payment form always agree.
    val activo = suscripcion.estado == "active" || suscripcion.mpStatus.equals("authorized", true)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Nandu50, RoundedCornerShape(14.dp))
                .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(estadoSuscripcion(suscripcion), color = Nandu950, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The trial end line appears only for estado "trial" and only when trialEndsAt formats
            // to a date.
            if (suscripcion.estado == "trial") {
                fechaCortaAr(suscripcion.trialEndsAt)?.let {
                    Text("La prueba de ${suscripcion.trialDays} días termina el $it.", color = Nandu700, fontSize = 13.sp)
                }
            }
            fechaCortaAr(suscripcion.pagoMensualHasta)?.let {
                Text("Pagado hasta el $it.", color = Nandu700, fontSize = 13.sp)
            }
            if (!suscripcion.accesoEscritura) {
                Text(
                    "Sin un plan activo podés consultar tus datos, pero no crear ni modificar nada.",
                    color = Color(0xFFB91C1C),
                    fontSize = 13.sp,
                )
            }
            suscripcion.montoArs?.let {
                // The monthly amount is converted to rounded centavos before formatting. For
                // example, 1999.99 becomes 199999.
                Text("Precio: ${formatearCentavos(Math.round(it * 100))} por mes.", color = Nandu700, fontSize = 13.sp)
            }
            if (suscripcion.pagosDePrueba) Text("Pagos en modo de prueba.", color = Nandu700, fontSize = 12.sp)
        }

        // While processing, a progress bar is shown and the actions below are disabled.
        if (procesandoSuscripcion) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Nandu600)

        // Automatic debit takes priority: only the cancel option shows. Without debit, the payment
        // form shows only when the plan is not active, so an active plan without debit shows
        // neither.
        if (suscripcion.tieneDebitoAutomatico) {
            OutlinedButton(onClick = onCancel, enabled = !procesandoSuscripcion, modifier = Modifier.fillMaxWidth()) {
                Text("Cancelar débito automático")
            }
            EnlacesCancelacionSuscripcion()
        } else if (!activo) {
            if (suscripcion.pagosHabilitados) {
                ResumenAntesDePagar()
                OutlinedTextField(
                    value = correoPago,
                    onValueChange = { correoPago = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !procesandoSuscripcion,
                    label = { Text("Correo de tu cuenta de Mercado Pago") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // onSubscribe gets the typed email and a callback that opens the returned URL.
                // runCatching drops any failure to open it.
                Button(
                    onClick = { onSubscribe(correoPago) { url -> runCatching { uriHandler.openUri(url) } } },
                    enabled = !procesandoSuscripcion,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                ) { Text("Pagar con Mercado Pago", fontWeight = FontWeight.Bold) }
            } else {
                Text("Los pagos no están disponibles por ahora.", color = Nandu700, fontSize = 13.sp)
            }
        }
        // A single tap reloads both the subscription and the payments list.
        TextButton(
            onClick = {
                onRefresh()
                onCargarMisPagos()
            },
            enabled = !procesandoSuscripcion,
        ) { Text("Actualizar") }

        // Choosing a payment in the card stores it in aDevolver, which opens the refund dialog.
        MisPagosCard(misPagos) { aDevolver = it }
        EnlacesConsumidor()
    }

    // Confirming passes the sinUso choice and a completion callback, so the dialog stays open
    // until the caller calls it back. Closing clears the choice at once.
    aDevolver?.let { pago ->
        DialogoDevolucion(
            pago = pago,
            enviando = misPagos.enviando,
            onConfirmar = { sinUso -> onPedirDevolucion(pago, sinUso) { aDevolver = null } },
            onCerrar = { aDevolver = null },
        )
    }
}
