package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EvaluativosDocenteView(
    api: EvaluativosMultipleApi,
    materia: String,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var evaluativos by remember { mutableStateOf<List<EvaluativoMultiple>>(emptyList()) }
    var evaluativoSeleccionado by remember { mutableStateOf<EvaluativoMultiple?>(null) }
    var resultadosSeleccionados by remember { mutableStateOf<ResultadosEvaluativoMultiple?>(null) }
    var ocupado by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var confirmarPublicacion by remember { mutableStateOf(false) }

    // Runs one task at a time; any failure other than cancellation is shown in mensaje.
    fun ejecutar(tarea: suspend () -> Unit) {
        // A second task started while one is running is dropped, not queued.
        if (ocupado) return
        ocupado = true
        mensaje = null
        scope.launch {
            try {
                tarea()
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops when the scope is
                // cancelled, instead of being shown as an error in mensaje.
                throw exception
            } catch (exception: Exception) {
                mensaje = exception.localizedMessage ?: "No se pudo completar la operación. Volvé a intentar."
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay
                // disabled after a task ends.
                ocupado = false
            }
        }
    }

    // Local copies let the null checks below smart-cast, which the delegated state properties do
    // not allow.
    val evaluativo = evaluativoSeleccionado
    val resultados = resultadosSeleccionados
    val contentPadding = PaddingValues(16.dp)

    // The detail screen needs both values, so clearing resultadosSeleccionados alone is enough to
    // leave it.
    if (evaluativo != null && resultados != null) {
        // Publishing stays blocked while any retry is reserved or queued; e.g. reservados 0 and
        // enCola 1 gives true.
        val reintentosPendientes = resultados.reservados + resultados.enCola > 0
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                TextButton(
                    onClick = { resultadosSeleccionados = null; mensaje = null },
                    enabled = !ocupado,
                ) {
                    Text("Volver")
                }
                Text(evaluativo.titulo, style = MaterialTheme.typography.titleLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { ejecutar { resultadosSeleccionados = api.obtenerResultados(evaluativo.uid) } },
                        enabled = !ocupado,
                    ) {
                        Text("Actualizar")
                    }
                    // The publish button only appears while notasPublicadasEn is null; the
                    // confirmation dialog is opened through confirmarPublicacion.
                    if (evaluativo.notasPublicadasEn == null) {
                        Button(
                            onClick = { confirmarPublicacion = true },
                            enabled = !ocupado && !reintentosPendientes,
                        ) {
                            Text("Publicar notas")
                        }
                    }
                }
                if (evaluativo.notasPublicadasEn != null) {
                    Text("Notas y resolución publicadas")
                }
                if (reintentosPendientes) {
                    Text("Esperá a que terminen los reintentos autorizados o cancelá los que todavía no empezaron antes de publicar.")
                }
                if (resultados.intentos.isEmpty()) {
                    Text("Todavía no hay intentos.")
                }
            }
            // Items are keyed by uid, so each attempt keeps its row state across refreshes; uids
            // must be unique or LazyColumn throws.
            itemsIndexed(resultados.intentos, key = { _, resultado -> resultado.uid }) { _, resultado ->
                ResultadoMultipleDocenteItem(
                    resultado = resultado,
                    habilitado = !ocupado,
                    onCancelarReintento = {
                        ejecutar {
                            // The server's response replaces the whole result set, so counters and
                            // the attempt list stay consistent.
                            resultadosSeleccionados = api.cancelarReintento(evaluativo.uid, resultado.uid)
                        }
                    },
                )
            }
        }
        // Returning here keeps the list screen from also being composed under the detail screen.
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { evaluativoSeleccionado = EvaluativoMultiple(materia = materia) },
                    enabled = !ocupado,
                ) {
                    Text("Nuevo evaluativo")
                }
                TextButton(
                    onClick = { ejecutar { evaluativos = api.listarEvaluativos() } },
                    enabled = !ocupado,
                ) {
                    Text("Actualizar")
                }
            }
        }
        // The error shows as its own item at the top of the list only when mensaje is non-null.
        mensaje?.let {
            item {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        // Keyed by uid like the attempts, so duplicate uids in evaluativos would also throw.
        items(evaluativos, key = { it.uid }) { elegido ->
            EvaluativoMultipleItem(
                evaluativo = elegido,
                esAdmin = true,
                onElegir = { evaluativoSeleccionado = elegido },
            )
        }
    }
}

@Composable
private fun EvaluativoMultipleItem(
    evaluativo: EvaluativoMultiple,
    esAdmin: Boolean,
    onElegir: () -> Unit,
) {
    Card(onClick = onElegir, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(evaluativo.titulo, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(evaluativo.etiquetaEstado, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
            MateriaBadge(materia = evaluativo.materia)
            Text("${evaluativo.preguntas.size} preguntas · ${evaluativo.duracionSugeridaLabel}", style = MaterialTheme.typography.bodySmall)
            // The else branch covers every estado not listed, with text depending on whether
            // grades were published.
            Text(when (evaluativo.estado) {
                "borrador", "programado" ->
                    if (esAdmin) "Pulsá para seguir editándolo o publicarlo."
                    else "Este evaluativo todavía no fue publicado."
                "publicado" -> "Todavía no has entregado este evaluativo."
                "entregado" -> "Ya enviaste tu intento y podés revisarlo."
                else ->
                    if (evaluativo.notasPublicadasEn == null) "Tu docente está revisando este evaluativo."
                    else "Ya podés revisar tu nota y la resolución."
            }, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private val EvaluativoMultiple.admiteEdicion: Boolean
    get() = estado == "borrador" || estado == "programado"
