package com.valdaro.xq.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.CierreNotasPeriodo
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.data.RangoNotasDesaprobadas
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Grade configuration of the active subject: failing range, evaluativos of the final grade and the
 * period closings. Edits stay in a draft until Guardar hands (draft, initial) to onGuardar.
 */
@Composable
fun ConfiguracionNotasDialog(
    configuracion: ConfiguracionNotas,
    evaluativos: List<EvaluativoResumen>,
    onDismiss: () -> Unit,
    onGuardar: suspend (ConfiguracionNotas, ConfiguracionNotas) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    var borrador by remember { mutableStateOf(configuracion) }
    var paso by remember { mutableStateOf(AjusteNotas.MENU) }
    var cierreAEliminar by remember { mutableStateOf<CierreNotasPeriodo?>(null) }
    val guardando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    // Fields of the RANGO and CIERRE steps.
    var desde by remember { mutableStateOf("") }
    var hasta by remember { mutableStateOf("") }
    var periodo by remember { mutableStateOf("") }
    var elegidos by remember { mutableStateOf(emptySet<String>()) }

    fun titulo(id: String) = evaluativos.firstOrNull { it.id == id }?.titulo ?: id
    val ids = evaluativos.map { it.id }

    val volver = { paso = AjusteNotas.MENU }
    AlertDialog(
        onDismissRequest = { if (!guardando.value) onDismiss() },
        title = { Text("Configurar calificaciones", color = Nandu950, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (paso) {
                    AjusteNotas.MENU -> {
                        val rango = borrador.desaprobadas
                        OpcionAjuste(
                            "Rango de desaprobación",
                            rango?.let { "De ${formatearNota(it.desde)} a ${formatearNota(it.hasta)}" } ?: "Sin rango",
                        ) {
                            desde = rango?.let { formatearNota(it.desde) }.orEmpty()
                            hasta = rango?.let { formatearNota(it.hasta) }.orEmpty()
                            paso = AjusteNotas.RANGO
                        }
                        OpcionAjuste(
                            "Nota final",
                            borrador.evaluativosFinal?.joinToString { titulo(it) } ?: "Promedio de todos los evaluativos",
                        ) {
                            elegidos = (borrador.evaluativosFinal ?: ids).toSet()
                            paso = AjusteNotas.PROMEDIO
                        }
                        borrador.cierres.forEach { cierre ->
                            OpcionAjuste(
                                "Cierre · ${cierre.periodo}",
                                cierre.evaluativos?.joinToString { titulo(it) } ?: "Evaluativos del período",
                            ) {
                                cierreAEliminar = cierre
                                paso = AjusteNotas.ELIMINAR_CIERRE
                            }
                        }
                        TextButton(onClick = {
                            periodo = ""
                            elegidos = emptySet()
                            paso = AjusteNotas.CIERRE
                        }) { Text("Agregar cierre de período") }
                        if (error.value) Text("No se pudo guardar.", color = ColorNotaDesaprobada, fontSize = 12.sp)
                    }
                    AjusteNotas.RANGO -> {
                        Text("Notas que cuentan como desaprobadas (vacío: ninguna).", color = Nandu700, fontSize = 12.sp)
                        CampoNota("Desde", desde) { desde = it }
                        CampoNota("Hasta", hasta) { hasta = it }
                    }
                    AjusteNotas.PROMEDIO, AjusteNotas.CIERRE -> {
                        if (paso == AjusteNotas.CIERRE) {
                            OutlinedTextField(
                                value = periodo,
                                onValueChange = { if (it.length <= PERIODO_EVALUATIVO_MAX) periodo = it },
                                label = { Text("Período") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text("Sin evaluativos marcados se usan los del período.", color = Nandu700, fontSize = 12.sp)
                        }
                        evaluativos.forEach { evaluativo ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = evaluativo.id in elegidos,
                                    onCheckedChange = { elegidos = if (it) elegidos + evaluativo.id else elegidos - evaluativo.id },
                                )
                                Text("${evaluativo.titulo} · ${evaluativo.periodo}", color = Nandu950, fontSize = 13.sp)
                            }
                        }
                    }
                    AjusteNotas.ELIMINAR_CIERRE ->
                        Text("¿Quitar el cierre \"${cierreAEliminar?.periodo}\"?", color = Nandu950)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !guardando.value,
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                onClick = {
                    when (paso) {
                        AjusteNotas.MENU -> {
                            guardando.value = true
                            error.value = false
                            scope.launch {
                                guardarNotasEditor({ onGuardar(borrador, configuracion) }, onDismiss, guardando, error)
                            }
                        }
                        AjusteNotas.RANGO -> {
                            val d = parsearNota(desde)
                            val h = parsearNota(hasta)
                            borrador = borrador.copy(desaprobadas = if (d != null && h != null) RangoNotasDesaprobadas(d, h) else null)
                            volver()
                        }
                        AjusteNotas.PROMEDIO -> {
                            // Every evaluativo checked means the plain average of all of them.
                            val todos = elegidos.containsAll(ids)
                            borrador = borrador.copy(evaluativosFinal = if (todos) null else ids.filter { it in elegidos })
                            volver()
                        }
                        AjusteNotas.CIERRE -> {
                            val limpio = limpiarPeriodo(periodo)
                            if (limpio.isNotEmpty()) {
                                val lista = ids.filter { it in elegidos }.takeIf { it.isNotEmpty() }
                                val cierre = CierreNotasPeriodo("cierre_" + UUID.randomUUID().toString().take(8), limpio, lista)
                                borrador = borrador.copy(cierres = borrador.cierres + cierre)
                                volver()
                            }
                        }
                        AjusteNotas.ELIMINAR_CIERRE -> {
                            borrador = borrador.copy(cierres = borrador.cierres - cierreAEliminar!!)
                            volver()
                        }
                    }
                },
            ) {
                Text(
                    when (paso) {
                        AjusteNotas.MENU -> "Guardar"
                        AjusteNotas.ELIMINAR_CIERRE -> "Quitar"
                        else -> "Aplicar"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = { if (paso == AjusteNotas.MENU) onDismiss() else volver() },
                enabled = !guardando.value,
                content = ComposableSingletonsCalificacionesViews.cancelarTextButtonContent,
            )
        },
    )
}

/**
 * Manual final grade of one student. A blank value clears it back to the computed average.
 */
@Composable
fun NotaFinalDialog(
    alumno: AlumnoRecord,
    configuracion: ConfiguracionNotas,
    onDismiss: () -> Unit,
    onGuardar: suspend (String) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    var texto by remember(alumno.id) { mutableStateOf(notaFinalManual(alumno.definitiva).orEmpty()) }
    val guardando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    val promedio = promedioFinal(alumno, configuracion)
    AlertDialog(
        onDismissRequest = { if (!guardando.value) onDismiss() },
        title = { Text("Nota final", color = Nandu950, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(alumno.nombre, color = Nandu950, fontWeight = FontWeight.SemiBold)
                Text("Promedio calculado: ${promedio?.let(::formatearNota) ?: "—"}", color = Nandu700, fontSize = 12.sp)
                CampoNota("Nota final (vacío: usar el promedio)", texto) {
                    texto = it
                    error.value = false
                }
                if (error.value) Text("No se pudo guardar la nota final.", color = ColorNotaDesaprobada, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(
                enabled = !guardando.value,
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                onClick = {
                    guardando.value = true
                    scope.launch { guardarNotasEditor({ onGuardar(texto) }, onDismiss, guardando, error) }
                },
            ) { Text("Guardar") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !guardando.value,
                content = ComposableSingletonsCalificacionesViews.cancelarTextButtonAltContent,
            )
        },
    )
}

@Composable
private fun OpcionAjuste(titulo: String, detalle: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(titulo, color = Nandu950, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(detalle, color = Nandu700, fontSize = 12.sp)
    }
}

@Composable
private fun CampoNota(etiqueta: String, valor: String, onCambio: (String) -> Unit) {
    OutlinedTextField(
        value = valor,
        onValueChange = { onCambio(filtrarEntradaNota(it)) },
        label = { Text(etiqueta) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}
