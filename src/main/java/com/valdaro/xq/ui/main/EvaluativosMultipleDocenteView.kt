package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Accepts one to three integer digits with an optional dot or comma and one or two decimals, so
 * "7", "12,5" and "100.25" match but "1000" and "3.125" do not.
 */
private val formatoPesoMultiple = Regex("[0-9]{1,3}([.,][0-9]{1,2})?")

@Composable
fun EvaluativosDocenteView(curso: CursoDestinoOption, asignatura: String) {
    // A new API object is made whenever the course or subject changes, and the effect keyed on it
    // below then reloads the list.
    val api = remember(curso, asignatura) { EvaluativosMultipleApi(curso, asignatura) }
    val scope = rememberCoroutineScope()
    var lista by remember { mutableStateOf<List<EvaluativoMultiple>?>(null) }
    var evaluativoEditar by remember { mutableStateOf<EvaluativoMultiple?>(null) }
    var resultados by remember { mutableStateOf<ResultadosEvaluativoMultiple?>(null) }
    var ocupado by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var confirmarAutocalificar by remember { mutableStateOf(false) }

    // Runs an API action in the background, showing progress and any error message.
    fun ejecutar(accion: suspend () -> Unit) {
        // Busy is set and the old message cleared before the action runs, and finally clears busy
        // even when the action throws.
        scope.launch { try { ocupado = true; mensaje = null; accion() } catch (e: Exception) { mensaje = e.message ?: "Hubo un error." } finally { ocupado = false } }
    }
    // Runs on first composition and again for each new api instance.
    LaunchedEffect(api) {
        ejecutar {
            lista = api.listar()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (ocupado) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        mensaje?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Local copies let the delegated state values smart-cast to non-null in the branches
        // below.
        val evaluativoActual = evaluativoEditar
        val resultadosActuales = resultados
        // The editor takes precedence over results, and results over the list, so only one screen
        // shows at a time.
        if (evaluativoActual != null) {
            EditorEvaluativoMultiple(
                api = api,
                evaluativo = evaluativoActual,
                ocupado = ocupado,
                onSalir = {
                    evaluativoEditar = null
                    mensaje = null
                },
                onGuardar = { cambios, operacion, imagenes ->
                    ejecutar {
                        // The saved item returned by the API replaces the one being edited, and
                        // the list is reloaded so it matches.
                        evaluativoEditar = api.guardar(cambios, operacion, imagenes)
                        lista = api.listar()
                    }
                },
                onEliminar = { ejecutar { api.eliminar(evaluativoActual); lista = api.listar(); evaluativoEditar = null } },
                onPeso = { peso -> ejecutar { evaluativoEditar = api.peso(evaluativoActual, peso); lista = api.listar() } },
                onCerrar = { ejecutar { evaluativoEditar = api.cerrar(evaluativoActual); lista = api.listar() } },
                onReabrir = { ejecutar { evaluativoEditar = api.reabrir(evaluativoActual); lista = api.listar() } }
            )
        } else if (resultadosActuales != null) {
            val evaluativoResultados = resultadosActuales.evaluativo
            val hayReintentos = resultadosActuales.intentos.any { it.intento.reintentoHabilitado }
            // Back is ignored while an action runs, so results are not dismissed halfway through a
            // request.
            BackHandler(enabled = !ocupado) {
                resultados = null
                mensaje = null
            }
            if (confirmarAutocalificar) {
                AlertDialog(
                    onDismissRequest = { confirmarAutocalificar = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                confirmarAutocalificar = false
                                ejecutar {
                                    api.autocalificar(evaluativoResultados, resultadosActuales)
                                    // The autograde call returns nothing used here, so results are
                                    // fetched again to show the new grades.
                                    resultados = api.resultados(evaluativoResultados.id)
                                    lista = api.listar()
                                }
                            },
                            enabled = !ocupado
                        ) { Text("Autocalificar") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmarAutocalificar = false }) { Text("Cancelar") }
                    },
                    title = { Text("Autocalificar intentos") },
                    text = { Text("Se calificarán automáticamente los intentos de este evaluativo.") }
                )
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { resultados = null; mensaje = null }) { Text("Volver") }
                        Button(onClick = { confirmarAutocalificar = true }, enabled = !ocupado) { Text("Autocalificar") }
                    }
                }
                items(resultadosActuales.intentos) { resultado ->
                    IntentoMultipleFila(
                        resultado = resultado,
                        ocupado = ocupado,
                        hayReintentos = hayReintentos,
                        onReintento = { ejecutar { resultados = api.habilitarReintento(evaluativoResultados, resultado) } }
                    )
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { ejecutar { evaluativoEditar = api.crear(asignatura); lista = api.listar() } }, enabled = !ocupado) { Text("Nuevo evaluativo") }
                    }
                    // Shown only once a load has returned an empty list, not while the list is
                    // still null.
                    if (lista?.isEmpty() == true) Text("Todavía no hay evaluativos de opción múltiple para esta materia.")
                }
                // Rows are keyed by id, so ids must be unique or the lazy list throws.
                itemsIndexed(lista.orEmpty(), key = { _, evaluativo -> evaluativo.id }) { _, item ->
                    TarjetaEvaluativo(item, onEditar = { evaluativoEditar = it }, onVer = { evaluativo -> ejecutar { resultados = api.resultados(evaluativo.id) } })
                }
            }
        }
    }
}
