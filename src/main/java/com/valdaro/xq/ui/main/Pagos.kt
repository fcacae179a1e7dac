/*
 * Turns a loosely typed payment ledger of maps and lists into PagoCuenta rows, gives each row a
 * status label and a suggested refund, and draws the Compose screens around them. Data goes from
 * leerPagos into MisPagosCard, which lists the rows and hands the chosen one to onPedir. The
 * caller then shows DialogoDevolucion, which owns the "did not use it" flag, passes it down to
 * ContenidoDevolucion and returns it through onConfirmar. devolucionSugerida holds the only rule
 * that picks a full or a prorated refund, and detalleDevolucion builds its message from it.
 * Amounts stay as integer cents until formatearCentavos formats them for display.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950
import java.text.NumberFormat
import java.util.Locale

// Herramientas de pagos: elegibilidad, el ledger, la sugerencia de devolucion y la
// UI asociada.
private const val DATOS_PROVEEDOR = "Ñandú, de Juan Pérez · CUIT 20-00000000-0 · Ciudad Ejemplo · contacto@tienda.example · lunes a viernes de 9 a 17"
/**
 * Both links are public, so other screens can open the same pages. They differ only in the tipo
 * query parameter.
 */
const val URL_ARREPENTIMIENTO = "https://tienda.example/arrepentimiento.html?tipo=arrepentimiento"
const val URL_BAJA = "https://tienda.example/arrepentimiento.html?tipo=baja"
private const val URL_CANCELACION_SUSCRIPCION = "https://tienda.example/arrepentimiento.html"

/**
 * A full refund needs three things at once: the payment is inside the withdrawal window, usado is
 * not true (null counts as not used), and either the user says it went unused or the period has
 * not started. Anything else is prorated. For example, dentro=true, usado=null, empezado=true
 * gives "proporcional" with sinUso=false and "total" with sinUso=true. A null d gives null.
 */
fun devolucionSugerida(d: DevolvibleInfo?, sinUso: Boolean): DevolucionSugerida? {
    if (d == null) return null
    return if (d.dentroDeArrepentimiento && d.usado != true && (sinUso || !d.empezado)) {
        DevolucionSugerida("total", d.totalCentavos)
    } else {
        DevolucionSugerida("proporcional", d.proporcionalCentavos)
    }
}

/**
 * Divides by 100.0 and formats with Argentine grouping and exactly two decimals, so 123456 becomes
 * "$1.234,56" and 5 becomes "$0,05". A new formatter is built on every call.
 */
fun formatearCentavos(centavos: Long): String =
    "$" + NumberFormat.getNumberInstance(Locale.forLanguageTag("es-AR")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(centavos / 100.0)

/**
 * Takes any Number, because decoded JSON can hold Int, Long or Double, and cuts off any fraction
 * (12.9 gives 12). Null and non-numbers give null.
 */
private fun Any?.largo(): Long? = (this as? Number)?.toLong()

/** El ledger en filas tipadas; descarta las entradas sin id o sin importe. */
fun leerPagos(datos: Any?): List<PagoCuenta> {
    // Input that is not a map holding a "pagos" list gives an empty list. Entries that are not
    // maps are dropped one by one.
    val crudos = ((datos as? Map<*, *>)?.get("pagos") as? List<*>) ?: return emptyList()
    return crudos.mapNotNull { entrada ->
        val o = entrada as? Map<*, *> ?: return@mapNotNull null
        val id = o["id"] as? String ?: return@mapNotNull null
        // The amount is required as well as the id. A row without a numeric "centavos" is skipped
        // completely.
        val centavos = o["centavos"].largo() ?: return@mapNotNull null
        val devolucion = o["devolucion"] as? Map<*, *>
        val solicitud = o["solicitud"] as? Map<*, *>
        // Without a "devolvible" map the row has no refund data, and the refund texts and dialog
        // content come out empty. Missing fields fall back: the total becomes the payment amount
        // and the prorated amount becomes 0. The flags are true only for a literal true, and usado
        // stays null when absent, which devolucionSugerida treats as not used.
        val devolvible = (o["devolvible"] as? Map<*, *>)?.let { d ->
            DevolvibleInfo(
                proporcionalCentavos = d["proporcionalCentavos"].largo() ?: 0,
                totalCentavos = d["totalCentavos"].largo() ?: centavos,
                diasConsumidos = (d["diasConsumidos"] as? Number)?.toInt() ?: 0,
                empezado = d["empezado"] == true,
                dentroDeArrepentimiento = d["dentroDeArrepentimiento"] == true,
                usado = d["usado"] as? Boolean,
            )
        }
        // If "estado" is missing it becomes "", which estadoDePago's else branch passes through,
        // so the status line is blank.
        PagoCuenta(
            id = id,
            producto = o["producto"] as? String ?: "plan",
            concepto = o["concepto"] as? String ?: "Suscripción mensual Ñandú",
            estado = o["estado"] as? String ?: "",
            centavos = centavos,
            fecha = o["fecha"] as? String,
            operacion = o["operacion"] as? String,
            desde = o["desde"] as? String,
            hasta = o["hasta"] as? String,
            prueba = o["prueba"] == true,
            devolucionCentavos = devolucion?.get("centavos").largo(),
            devolucionEstado = devolucion?.get("estado") as? String,
            solicitudCodigo = solicitud?.get("codigo") as? String,
            solicitudEstado = solicitud?.get("estado") as? String,
            devolvible = devolvible,
        )
    }
}

/**
 * The order of the checks sets priority: a pending request beats a refund in progress, and both
 * beat the ledger's estado. ahoraMs defaults to the system clock.
 */
fun estadoDePago(p: PagoCuenta, ahoraMs: Long = System.currentTimeMillis()): String {
    if (p.solicitudEstado == "pendiente") return "Devolución pedida (${p.solicitudCodigo})"
    if (p.devolucionEstado == "procesando") return "Devolución en proceso"
    // "pagado" reads "Pagado" only while hasta converts to a time later than ahoraMs. When
    // fechaIsoEnMs gives null, the 0L fallback makes the period count as ended. "devuelto" with no
    // refund amount shows "$0,00", and an unknown estado is shown unchanged.
    return when (p.estado) {
        "pagado" -> if ((fechaIsoEnMs(p.hasta) ?: 0L) > ahoraMs) "Pagado" else "Terminado"
        "devuelto" -> "Devuelto ${formatearCentavos(p.devolucionCentavos ?: 0)}"
        "revertido" -> "Revertido por Mercado Pago"
        "revision" -> "En revisión"
        else -> p.estado
    }
}

/**
 * Picks one of three messages from devolucionSugerida's result. Full plus empezado can only mean
 * the user ticked sinUso inside the window, while full without empezado means the month has not
 * started. Otherwise the text shows the fraction left, so diasConsumidos 12 gives "18/30". The
 * amount shown is the ledger's proporcionalCentavos and is not worked out here. With no refund
 * data the result is "".
 */
fun detalleDevolucion(p: PagoCuenta, sinUso: Boolean): String {
    val d = p.devolvible ?: return ""
    val sugerida = devolucionSugerida(d, sinUso) ?: return ""
    if (sugerida.modo == "total" && d.empezado) {
        return "Pagaste hace menos de 10 días y no usaste el servicio: se devuelve el total, ${formatearCentavos(sugerida.centavos)}."
    }
    if (sugerida.modo == "total") {
        return "El mes todavía no empezó: se devuelve el total, ${formatearCentavos(sugerida.centavos)}."
    }
    return "Pasaron ${d.diasConsumidos} de 30 días: se devuelven ${30 - d.diasConsumidos}/30 del pago, ${formatearCentavos(sugerida.centavos)}."
}

@Composable
fun EnlacesCancelacionSuscripcion() {
    // runCatching throws away any exception from openUri, for example when no app can open the
    // link, so the tap does nothing instead of crashing.
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Equal weights split the row into two halves of the same width.
        TextButton(
            onClick = { runCatching { uriHandler.openUri(URL_BAJA) } },
            modifier = Modifier.weight(1f),
        ) { Text("Dar de baja") }
        TextButton(
            onClick = { runCatching { uriHandler.openUri(URL_ARREPENTIMIENTO) } },
            modifier = Modifier.weight(1f),
        ) { Text("Arrepentimiento") }
    }
}

@Composable
fun EnlacesConsumidor() {
    val uriHandler = LocalUriHandler.current
    // Shows the same two links as EnlacesCancelacionSuscripcion in the opposite order, as outlined
    // buttons, with the provider line underneath.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = { runCatching { uriHandler.openUri(URL_ARREPENTIMIENTO) } },
                modifier = Modifier.weight(1f),
            ) { Text("Arrepentimiento") }
            OutlinedButton(
                onClick = { runCatching { uriHandler.openUri(URL_BAJA) } },
                modifier = Modifier.weight(1f),
            ) { Text("Dar de baja") }
        }
        DatosProveedor()
    }
}

@Composable
fun DatosProveedor() {
    // A fixed, centred small-print line built from the private provider constant.
    Text(
        text = DATOS_PROVEEDOR,
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF5B6B82),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun ResumenAntesDePagar() {
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Nandu50, RoundedCornerShape(12.dp))
            .border(1.dp, Nandu200, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Antes de pagar", color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // These bullets are fixed text. Their 10-day and 30-day figures are not read from
        // devolucionSugerida or detalleDevolucion, so a change to those rules must also be made
        // here by hand.
        listOf(
            "Cada pago habilita un mes y no se renueva solo. Te avisamos 7, 3 y 1 día antes de que termine.",
            "Precio final en pesos, un solo pago con tarjeta o dinero en Mercado Pago. Se emite factura C.",
            "Podés arrepentirte dentro de los 10 días corridos: si no usaste el servicio, se devuelve el total.",
            "Durante el mes podés pedir la devolución de la parte no usada: 30 días menos los consumidos.",
        ).forEach { item ->
            Text("• $item", color = Color(0xFF384A64), fontSize = 12.sp)
        }
        // As with the other links, a failure to open the page is silently discarded.
        TextButton(
            onClick = { runCatching { uriHandler.openUri("https://tienda.example/terminos.html#precio") } },
        ) { Text("Ver precio y condiciones") }
    }
}

@Composable
fun MisPagosCard(estado: MisPagosEstado, onPedir: (PagoCuenta) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(14.dp))
            .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Tus pagos", color = Nandu950, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The error comes first. The loading text appears only while the list is empty, so a
        // refresh keeps the old rows on screen. The rows below are drawn even when an error is
        // showing.
        when {
            estado.error != null -> Text(estado.error, color = Color(0xFFB91C1C), fontSize = 12.sp)
            estado.cargando && estado.pagos.isEmpty() -> Text("Cargando tus pagos…", color = Nandu700, fontSize = 12.sp)
            estado.pagos.isEmpty() -> Text("Todavía no hay pagos en esta cuenta.", color = Nandu700, fontSize = 12.sp)
        }
        estado.pagos.forEach { p ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Nandu50, RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = p.concepto,
                        modifier = Modifier.weight(1f),
                        color = Nandu950,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(formatearCentavos(p.centavos), color = Nandu950, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // Joins whichever of the two dates fechaCortaAr gives as non-null, so a single
                // known date shows by itself. An empty result drops the "Período" part from the
                // line.
                val periodo = listOfNotNull(fechaCortaAr(p.desde), fechaCortaAr(p.hasta)).joinToString(" al ")
                Text(
                    listOfNotNull(
                        fechaCortaAr(p.fecha)?.let { "Pagado el $it" },
                        periodo.ifBlank { null }?.let { "Período $it" },
                    ).joinToString(" · "),
                    color = Color(0xFF475569),
                    fontSize = 12.sp,
                )
                // Test payments keep their normal status and get " · prueba" added after it.
                Text(
                    estadoDePago(p) + if (p.prueba) " · prueba" else "",
                    color = Nandu700,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                p.operacion?.let { Text("Operación $it", color = Color(0xFF64748B), fontSize = 11.sp) }
                // Whether a row can ask for a refund comes from PagoCuenta. The button is disabled
                // while estado.enviando is true, so a second request cannot be sent during one in
                // flight.
                if (p.puedePedirDevolucion) {
                    OutlinedButton(
                        onClick = { onPedir(p) },
                        modifier = Modifier.padding(top = 4.dp),
                        enabled = !estado.enviando,
                    ) { Text("Pedir devolución") }
                }
            }
        }
    }
}

@Composable
fun ContenidoDevolucion(pago: PagoCuenta, sinUso: Boolean, onSinUso: (Boolean) -> Unit) {
    // With no refund data the dialog body draws nothing.
    val d = pago.devolvible ?: return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${pago.concepto} · ${formatearCentavos(pago.centavos)}",
            color = Color(0xFF384A64),
            fontSize = 13.sp,
        )
        // The checkbox appears only in the one case where sinUso changes devolucionSugerida's
        // result. If the month has not started the refund is full anyway, and outside the window
        // or when usado is true it is prorated anyway.
        if (d.dentroDeArrepentimiento && d.empezado && d.usado != true) {
            // The whole row is toggleable with the checkbox role, and the Checkbox itself has a
            // null onCheckedChange. Clicks and accessibility therefore treat the row as one
            // checkbox.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = sinUso,
                        role = Role.Checkbox,
                        onValueChange = onSinUso,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = sinUso, onCheckedChange = null)
                Text(
                    "No usé el servicio desde que pagué.",
                    modifier = Modifier.padding(start = 8.dp),
                    fontSize = 13.sp,
                )
            }
        }
        // The message is rebuilt on each recomposition from the current sinUso, so ticking the box
        // switches the amount at once.
        Text(detalleDevolucion(pago, sinUso), color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Se devuelve por Mercado Pago al mismo medio de pago. El mes termina cuando se hace la devolución.",
            color = Color(0xFF475569),
            fontSize = 12.sp,
        )
    }
}

@Composable
fun DialogoDevolucion(
    pago: PagoCuenta,
    enviando: Boolean,
    onConfirmar: (sinUso: Boolean) -> Unit,
    onCerrar: () -> Unit,
) {
    // Keying remember on pago.id resets the flag to false whenever the dialog opens for a
    // different payment.
    var sinUso by remember(pago.id) { mutableStateOf(false) }
    // The confirm button sends the current flag to the caller and is disabled while enviando is
    // true. Dismissing the dialog and pressing Cancel both call onCerrar.
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(
                onClick = { onConfirmar(sinUso) },
                enabled = !enviando,
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
            ) { Text("Pedir devolución") }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) { Text("Cancelar") }
        },
        title = { Text("Pedir devolución") },
        text = { ContenidoDevolucion(pago, sinUso) { sinUso = it } },
    )
}
