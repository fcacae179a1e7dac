/*
 * Shows a teacher's multiple-choice evaluatives for one course and subject, switching among three
 * screens held in local state: the list, the editor for one evaluative, and the results of its
 * attempts. EvaluativosDocenteView owns that state. It loads the list once per API instance and
 * sends later server calls through its ejecutar helper, which drives the busy flag and the error
 * text and usually reloads the list afterwards. The editor footer checks the draft's title,
 * duration, questions and weights in a fixed order before it hands a corrected copy to onGuardar.
 * The question editors never mutate a PreguntaMultiple; they pass edited copies back through
 * callbacks. ImagenPreguntaMultiple loads a question image from the API or from a local value and
 * offers a retry when that fails.
 */
package com.valdaro.xq.ui.main

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One to three integer digits, optionally followed by a dot or comma and one or two decimals.
 * Because leerPesoMultiple uses matches, the whole string must fit: "12," and "1.234" are
 * rejected, while "999" passes here and is rejected later by the range check.
 */
private val formatoPesoMultiple = Regex("[0-9]{1,3}([.,][0-9]{1,2})?")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EvaluativosDocenteView(curso: CursoDestinoOption, asignatura: String) {
    // Keyed on curso and asignatura, so changing either creates a new API object, and the
    // LaunchedEffect keyed on it reloads the list. The other remembered states below have no keys,
    // so they survive such a change.
    val api = remember(curso, asignatura) { EvaluativosMultipleApi(curso, asignatura) }
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet, which is different from an empty list; the "no
    // evaluatives" text below appears only for a loaded, empty list.
    var lista by remember { mutableStateOf<List<EvaluativoMultiple>?>(null) }
    var evaluativoEditar by remember { mutableStateOf<EvaluativoMultiple?>(null) }
    var resultados by remember { mutableStateOf<ResultadosEvaluativoMultiple?>(null) }
    var ocupado by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var confirmarAutocalificar by remember { mutableStateOf(false) }
    var confirmarPublicacion by remember { mutableStateOf(false) }

    // Runs an API action in the background, showing progress and any error message.
    fun ejecutar(accion: suspend () -> Unit) {
        // The message is cleared before the action runs, so a stale error disappears on every new
        // attempt. A failure shows the exception's message or a generic text, and the finally
        // block lowers the busy flag whether the action succeeded or not. The coroutines belong to
        // rememberCoroutineScope and end when this view leaves composition.
        scope.launch { try { ocupado = true; mensaje = null; accion() } catch (e: Exception) { mensaje = e.message ?: "Hubo un error." } finally { ocupado = false } }
    }
    LaunchedEffect(api) {
        // Cancellation is rethrown so that a load cut short by a new api is not shown as an error.
        // The busy flag is cleared only if this run is still active, which leaves the flag to the
        // load that replaced it.
        try { ocupado = true; mensaje = null; lista = api.listar() } catch (e: CancellationException) { throw e } catch (e: Exception) { mensaje = e.message ?: "Hubo un error." } finally { if (isActive) ocupado = false }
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
        // Copied into locals because delegated state properties cannot be smart-cast after the
        // null checks below.
        val evaluativoActual = evaluativoEditar
        val resultadosActuales = resultados
        // The editor takes priority over the results screen, and the results screen over the list,
        // so setting evaluativoEditar hides the results even if those are also loaded.
        if (evaluativoActual != null) {
            EditorEvaluativoMultiple(
                api = api,
                guardado = evaluativoActual,
                ocupado = ocupado,
                onVolver = {
                    evaluativoEditar = null
                    mensaje = null
                },
                onGuardar = { cambios, operacion, imagenes ->
                    ejecutar {
                        // The saved evaluative returned by the server replaces the one being
                        // edited, and only then is the list refreshed. If guardar throws, listar
                        // is skipped and the editor keeps its previous value.
                        evaluativoEditar = api.guardar(cambios, operacion, imagenes)
                        lista = api.listar()
                    }
                },
                onEliminar = { ejecutar { api.eliminar(evaluativoActual); lista = api.listar(); evaluativoEditar = null } },
                onPublicar = { ejecutar { evaluativoEditar = api.publicar(evaluativoActual); lista = api.listar() } },
                onProgramar = { fecha -> ejecutar { evaluativoEditar = api.programar(evaluativoActual, fecha); lista = api.listar() } },
                onQuitarProgramacion = { ejecutar { evaluativoEditar = api.quitarProgramacion(evaluativoActual); lista = api.listar() } },
                onCerrar = { ejecutar { evaluativoEditar = api.cerrar(evaluativoActual); lista = api.listar() } },
                onReabrir = { ejecutar { evaluativoEditar = api.reabrir(evaluativoActual); lista = api.listar() } }
            )
        } else if (resultadosActuales != null) {
            val evaluativoResultados = resultadosActuales.evaluativo
            // True when at least one attempt has a retry enabled. This disables note publishing
            // and shows the waiting hint further down.
            val hayReintentos = resultadosActuales.intentos.any { it.intento.reintentoHabilitado }
            // Back returns from the results to the list. While a call is running this handler is
            // disabled, so the back press is not captured here.
            BackHandler(enabled = !ocupado) {
                resultados = null
                mensaje = null
            }
            if (confirmarAutocalificar) {
                // The dialog is hidden before the coroutine starts. After auto-grading, both the
                // results and the list are fetched again from the server.
                AlertDialog(
                    onDismissRequest = { confirmarAutocalificar = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                confirmarAutocalificar = false
                                ejecutar {
                                    api.autocalificar(evaluativoResultados, resultadosActuales)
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
            if (confirmarPublicacion) {
                // Works like the auto-grade dialog: publish, then reload the results for the same
                // id and the list.
                AlertDialog(
                    onDismissRequest = { confirmarPublicacion = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                confirmarPublicacion = false
                                ejecutar {
                                    api.publicarNotas(evaluativoResultados)
                                    resultados = api.resultados(evaluativoResultados.id)
                                    lista = api.listar()
                                }
                            },
                            enabled = !ocupado
                        ) { Text("Publicar notas") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmarPublicacion = false }) { Text("Cancelar") }
                    },
                    title = { Text("Publicar notas") },
                    text = { Text("La resolución estará disponible después de publicar las notas.") }
                )
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Text(evaluativoResultados.titulo, style = MaterialTheme.typography.titleLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { resultados = null; mensaje = null }) { Text("Volver") }
                        TextButton(
                            onClick = { ejecutar { resultados = api.resultados(evaluativoResultados.id) } },
                            enabled = !ocupado,
                        ) {
                            Text("Actualizar")
                        }
                        Button(onClick = { confirmarAutocalificar = true }, enabled = !ocupado) { Text("Autocalificar") }
                        // The publish button exists only while notasPublicadasEn is null; once it
                        // is set, the status text below takes its place.
                        if (evaluativoResultados.notasPublicadasEn == null) {
                            Button(
                                onClick = { confirmarPublicacion = true },
                                enabled = !ocupado && !hayReintentos,
                            ) {
                                Text("Publicar notas")
                            }
                        }
                    }
                    if (evaluativoResultados.notasPublicadasEn != null) {
                        Text("Notas y resolución publicadas")
                    }
                    if (hayReintentos) {
                        Text("Esperá a que terminen los reintentos autorizados o cancelá los que todavía no empezaron antes de publicar.")
                    }
                    if (resultadosActuales.intentos.isEmpty()) {
                        Text("Todavía no hay intentos.")
                    }
                }
                // Each row receives the shared busy and retry flags. Enabling a retry replaces the
                // whole results object with the one the server returns.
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
                        // Creating opens the editor directly on the new evaluative returned by
                        // crear, then refreshes the list behind it.
                        Button(onClick = { ejecutar { evaluativoEditar = api.crear(asignatura); lista = api.listar() } }, enabled = !ocupado) { Text("Nuevo evaluativo") }
                    }
                    if (lista?.isEmpty() == true) Text("Todavía no hay evaluativos de opción múltiple para esta materia.")
                }
                // Items are keyed by id so that cards keep their identity across reloads. A list
                // with two equal ids would make LazyColumn throw.
                itemsIndexed(lista.orEmpty(), key = { _, evaluativo -> evaluativo.id }) { _, item ->
                    TarjetaEvaluativo(item, onEditar = { evaluativoEditar = it }, onVer = { evaluativo -> ejecutar { resultados = api.resultados(evaluativo.id) } })
                }
            }
        }
    }
}

/**
 * Puts the shared EvaluativoCardContent inside a card and binds this evaluative to both callbacks,
 * so callers get the item back instead of a bare click.
 */
@Composable
private fun TarjetaEvaluativo(
    evaluativo: EvaluativoMultiple,
    onEditar: (EvaluativoMultiple) -> Unit,
    onVer: (EvaluativoMultiple) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        EvaluativoCardContent(evaluativo, onAbrir = { onEditar(evaluativo) }, onResultados = { onVer(evaluativo) })
    }
}

/**
 * One attempt row. It shows the retry state in three ways: a label when a retry is already
 * authorized, a button when the attempt is no longer in progress, and nothing while it is still in
 * progress.
 */
@Composable
private fun IntentoMultipleFila(
    resultado: ResultadoMultiple,
    ocupado: Boolean,
    hayReintentos: Boolean,
    onReintento: () -> Unit,
) {
    val intento = resultado.intento
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(resultado.nombre, style = MaterialTheme.typography.titleMedium)
            Text("Intento ${intento.numeroIntento} · ${intento.etiqueta}")
            PuntajeEvaluativoMultiple(intento)
            if (intento.reintentoHabilitado) Text("Reintento autorizado")
            else if (!intento.enCurso) TextButton(onClick = onReintento, enabled = !ocupado) { Text("Autorizar reintento") }
        }
    }
}

@Composable
private fun LabeledSwitchRow(
    titulo: String,
    ayuda: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    // The text column takes the remaining width through weight, which keeps the switch at the
    // row's end however long the help text is.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titulo)
            Text(ayuda, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Only the "borrador" and "programado" states allow editing; any other state string, including
 * unknown ones, is read-only.
 */
internal val EvaluativoMultiple.admiteEdicion: Boolean
    get() = estado == "borrador" || estado == "programado"

// Pie del editor: error, progreso de guardado y acciones según el estado del evaluativo.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.PieEditorEvaluativoMultiple(
    evaluativo: EvaluativoMultiple,
    borrador: MutableState<EvaluativoMultiple>,
    habilitado: Boolean,
    ocupado: Boolean,
    error: MutableState<String?>,
    guardando: MutableState<Boolean>,
    duracion: MutableState<String>,
    pesos: MutableState<Map<String, String>>,
    onGuardar: (EvaluativoMultiple, String, Map<String, String?>) -> Unit,
    referencia: String,
    extras: MutableState<Map<String, String?>>,
    guardable: Boolean,
    existente: Boolean,
    confirmacion: MutableState<ConfirmacionMultiple?>,
    onEliminar: () -> Unit,
    onReabrir: () -> Unit
) {
    error.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    if (guardando.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // Editable states get the add, save and delete actions. A published evaluative can only be
    // closed, through the shared confirmacion state instead of a direct call. A closed one can be
    // reopened directly. Any other state shows no action.
    if (evaluativo.admiteEdicion) {
        OutlinedButton(
            onClick = {
                // La pregunta nueva hereda la mezcla de opciones de la última.
                val ultima = borrador.value.preguntas.lastOrNull()
                val mezclar = ultima != null && ultima.mezclarOpciones
                borrador.value = borrador.value.copy(
                    preguntas = borrador.value.preguntas + PreguntaMultiple(mezclarOpciones = mezclar)
                )
            },
            enabled = habilitado && borrador.value.preguntas.size < 30
        ) { Text("+ Agregar pregunta") }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    val minutos = duracion.value.toIntOrNull()
                    val pesosLeidos = borrador.value.preguntas.map { pregunta ->
                        val texto = pesos.value[pregunta.id]
                        // A question with no entry in pesos keeps its stored weight. Typed text is
                        // parsed and turns into null when it is invalid.
                        if (texto == null) pregunta.peso else leerPesoMultiple(texto)
                    }
                    val pesoInvalido = pesosLeidos.indexOf(null)
                    val incompleta = borrador.value.preguntas.indexOfFirst { pregunta ->
                        pregunta.texto.isBlank() ||
                            pregunta.opciones.any { it.isBlank() } ||
                            (pregunta.correcta ?: -1) !in 0 until pregunta.opciones.size
                    }
                    error.value = when {
                        // Only the first failing rule is reported, in this order: title, then
                        // duration, then question content, then weights. Indexes are shown
                        // 1-based.
                        borrador.value.titulo.isBlank() -> "Escribí un título."
                        // The duration text must parse as a whole number: "90" passes, while
                        // "1.5", "" and "301" fail.
                        minutos == null || minutos !in 1..300 -> "Elegí una duración de 1 a 300 minutos."
                        incompleta >= 0 ->
                            "Completá el enunciado y las opciones y marcá la correcta en la pregunta ${incompleta + 1}."
                        pesoInvalido >= 0 ->
                            "Ingresá un puntaje de 0,01 a 100, con hasta dos decimales, para la pregunta ${pesoInvalido + 1}."
                        else -> null
                    }
                    if (error.value == null && minutos != null) {
                        // This runs only when no weight is null, so filterNotNull drops nothing
                        // and each question pairs with its own weight in order.
                        val preguntas = borrador.value.preguntas.zip(pesosLeidos.filterNotNull()) { pregunta, peso ->
                            pregunta.copy(peso = peso)
                        }
                        // The draft goes out with the parsed duration and weights applied.
                        // referencia and the extras map are passed along unchanged.
                        onGuardar(
                            borrador.value.copy(duracionMinutos = minutos, preguntas = preguntas),
                            referencia,
                            extras.value
                        )
                    }
                },
                enabled = habilitado && (guardable || evaluativo.revision == 0)
            ) {
                Text(if (existente) "Guardar cambios" else "Guardar borrador")
            }
            TextButton(
                onClick = onEliminar,
                enabled = habilitado,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) { Text("Eliminar evaluativo") }
        }
    } else if (evaluativo.estado == "publicado") {
        OutlinedButton(
            onClick = { confirmacion.value = ConfirmacionMultiple.Cerrar },
            enabled = !ocupado
        ) { Text("Cerrar evaluativo") }
    } else if (evaluativo.estado == "cerrado") {
        OutlinedButton(onClick = onReabrir, enabled = !ocupado) { Text("Reabrir evaluativo") }
    }
}

/**
 * Card that edits one question. Every change is sent as a new copy through onCambiar, and the
 * weight is kept as raw text through onPeso, so it is parsed only when saving. The imagen slot is
 * rendered under the statement.
 */
@Composable
fun PreguntaEditorMultiple(
    numero: Int,
    pregunta: PreguntaMultiple,
    editable: Boolean,
    peso: String,
    onPeso: (String) -> Unit,
    onCambiar: (PreguntaMultiple) -> Unit,
    onEliminar: (() -> Unit)?,
    imagen: @Composable () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Pregunta $numero",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            OutlinedTextField(
                value = pregunta.texto,
                onValueChange = { onCambiar(pregunta.copy(texto = it.take(500))) },
                enabled = editable,
                singleLine = false,
                label = { Text("Enunciado") },
                modifier = Modifier.fillMaxWidth()
            )
            imagen()

            pregunta.opciones.forEachIndexed { i, texto ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = pregunta.correcta == i,
                        onClick = { onCambiar(pregunta.copy(correcta = i)) },
                        enabled = editable
                    )
                    OutlinedTextField(
                        value = texto,
                        onValueChange = {
                            val nuevas = pregunta.opciones.toMutableList()
                            nuevas[i] = it.take(250)
                            onCambiar(pregunta.copy(opciones = nuevas))
                        },
                        enabled = editable,
                        singleLine = false,
                        label = { Text("Opción ${'A' + i}") },
                        modifier = Modifier.weight(1f)
                    )
                    // Removal is offered only above two options, so a question always keeps at
                    // least two.
                    if (editable && pregunta.opciones.size > 2) {
                        IconButton(onClick = {
                            val nuevas = pregunta.opciones.toMutableList().apply { removeAt(i) }
                            // Si la borrada era la correcta, queda sin correcta; si la
                            // correcta estaba después, se corre un lugar.
                            val nuevaCorrecta = when (val c = pregunta.correcta) {
                                null -> null
                                i -> null
                                else -> c.takeIf { it < i } ?: (c - 1)
                            }
                            onCambiar(pregunta.copy(opciones = nuevas, correcta = nuevaCorrecta))
                        }) {
                            Icon(Icons.Filled.Close, contentDescription = "Eliminar opción ${'A' + i}")
                        }
                    }
                }
            }

            // Adding options stops at MAX_OPCIONES_MULTIPLE, which means letters A to F.
            if (editable && pregunta.opciones.size < MAX_OPCIONES_MULTIPLE) {
                // The new option starts blank, and a blank option blocks saving until it is
                // filled.
                TextButton(onClick = {
                    onCambiar(pregunta.copy(opciones = pregunta.opciones + ""))
                }) { Text("+ Agregar opción") }
            }

            LabeledSwitchRow(
                titulo = "Mezclar opciones",
                ayuda = "Cambia el orden de A, B, C y D entre preguntas",
                checked = pregunta.mezclarOpciones,
                onCheckedChange = { on ->
                    onCambiar(pregunta.copy(mezclarOpciones = on))
                },
                enabled = editable
            )

            // The text is passed through as typed; it is only checked when saving, through
            // leerPesoMultiple.
            OutlinedTextField(
                value = peso,
                onValueChange = onPeso,
                enabled = editable,
                singleLine = true,
                label = { Text("Peso") },
                placeholder = { Text("100") },
                supportingText = { Text("Indicá cuánto vale en la nota por encima de las demás preguntas.") },
                modifier = Modifier.fillMaxWidth()
            )

            // A null onEliminar hides the delete button even while editing.
            if (editable && onEliminar != null) {
                TextButton(
                    onClick = onEliminar,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Eliminar pregunta") }
            }
        }
    }
}

// 0,5, 4,75 y 10 sí; 0,001 y 100,01 no.
private fun leerPesoMultiple(valor: String): Double? {
    // For example, "4,75" matches, becomes "4.75" and then 4.75, which is within range. "0" and
    // "999" match the pattern but fall outside 0.01 to 100, so both return null.
    if (!formatoPesoMultiple.matches(valor)) return null
    val peso = valor.replace(',', '.').toDoubleOrNull() ?: return null
    return peso.takeIf { it in 0.01..100.00 }
}


/**
 * Carga en segundo plano la imagen asociada a una pregunta de opción múltiple y la muestra.
 *
 * Cuando se pasa [local] se decodifica esa imagen en vez de bajarla del servidor.
 */
@Composable
internal fun ImagenPreguntaMultiple(
    api: EvaluativosMultipleApi,
    id: String,
    preguntaId: String,
    revision: Int = 0,
    local: String? = null,
    clave: String? = null,
) {
    // Reset to null whenever the image's identity, revision or local source changes, so the
    // loading text shows instead of the previous picture. A change in clave alone reloads but
    // keeps the old bitmap until the new one arrives.
    val bitmap = remember(id, preguntaId, revision, local) { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf(false) }
    val reintentos = remember { mutableStateOf(0) }

    // reintentos is one of the keys, so raising it restarts this effect and the download.
    LaunchedEffect(api, id, preguntaId, revision, local, clave, reintentos.value) {
        error.value = false
        try {
            bitmap.value = if (local == null) api.imagen(id, preguntaId, clave)
            else decodificarImagenMultiple(local)
            // Si no se obtuvo una imagen válida, se trata como error para que aparezca
            // el botón de reintentar.
            error.value = bitmap.value == null
        } catch (e: CancellationException) {
            // Rethrown so that a load cancelled by a key change or by leaving the screen does not
            // show the retry button.
            throw e
        } catch (_: Exception) {
            error.value = true
        }
    }

    when {
        // Checked before use, so the non-null assertion reads the same value that was just tested.
        bitmap.value != null -> Image(
            bitmap = bitmap.value!!.asImageBitmap(),
            contentDescription = "Imagen de la pregunta",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)
        )
        // Error al cargar: se muestra un botón de reintentar.
        error.value -> {
            // Increasing the counter is the only retry trigger. The error flag is cleared at the
            // start of the next run, so the loading text returns while it runs.
            TextButton(onClick = { reintentos.value = reintentos.value + 1 },
            ) {
                Text("Reintentar")
            }
        }
        else -> Text("Cargando imagen…", style = MaterialTheme.typography.bodySmall)
    }
}

// Content of the multiple-choice question editor card. It shows the question
// number, the question text and points fields, the answer options with their
// correct-answer selection, and the controls to add, remove, shuffle and delete.
@Composable
private fun ColumnScope.PreguntaEditorMultipleCard(
    i: Int,
    multiple: PreguntaMultiple,
    onChange: (PreguntaMultiple) -> Unit,
    editing: Boolean,
    puntaje: String,
    onPuntajeChange: (String) -> Unit,
    extraContent: @Composable () -> Unit,
    onQuitar: (() -> Unit)?,
) {
    // The first parameter i is the question number; inside the options loop below, i is the option
    // index and hides it.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Pregunta $i",
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedTextField(
            value = multiple.texto,
            onValueChange = { texto -> onEnunciadoChange(onChange, multiple, texto) },
            label = { Text("Enunciado") },
            modifier = Modifier.fillMaxWidth(),
            enabled = editing,
        )
        OutlinedTextField(
            value = puntaje,
            onValueChange = onPuntajeChange,
            label = { Text("Puntaje (opcional, para calificar)") },
            modifier = Modifier.fillMaxWidth(),
            enabled = editing,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        extraContent()
        Text(
            if (editing) {
                "Marcá la opción correcta"
            } else {
                "Opción correcta: ${(multiple.correcta ?: 0) + 1}"
            }
        )
        Column(
            Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            multiple.opciones.forEachIndexed { i, opcion ->
                val selected = multiple.correcta == i
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The radio button has no click of its own; the selectable modifier handles
                    // the click and its semantics, and selectableGroup above groups the options
                    // for accessibility.
                    RadioButton(
                        selected = selected,
                        onClick = null, // el click se maneja en el modifier .selectable(...)
                        enabled = editing,
                        modifier = Modifier
                            .selectable(
                                selected = selected,
                                enabled = editing,
                                role = Role.RadioButton,
                                onClick = { onCorrectaChange(onChange, multiple, i) },
                            )
                            .semantics(mergeDescendants = false) {
                                contentDescription = "Opción ${i + 1} correcta"
                            }
                            .padding(12.dp),
                    )
                    OutlinedTextField(
                        value = opcion,
                        onValueChange = { texto -> onOpcionChange(onChange, multiple, i, texto) },
                        label = { Text("Opción ${i + 1}") },
                        enabled = editing,
                        modifier = Modifier.weight(1f),
                    )
                    // As in PreguntaEditorMultiple, removal is offered only above two options.
                    // Note that onOpcionRemove takes the question before the callback.
                    if (editing && multiple.opciones.size > 2) {
                        TextButton(onClick = { onOpcionRemove(multiple, onChange, i) }) {
                            Text("Quitar")
                        }
                    }
                }
            }
        }
        // Adding stops at MAX_OPCIONES_MULTIPLE options.
        if (editing && multiple.opciones.size < MAX_OPCIONES_MULTIPLE) {
            TextButton(onClick = { onOpcionAdd(onChange, multiple) }) {
                Text("+ Agregar opción")
            }
        }
        // The whole row toggles shuffling, and the checkbox only reflects the value, since its own
        // change handler is null.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = multiple.mezclarOpciones,
                    enabled = editing,
                    role = Role.Checkbox,
                    onValueChange = { onMezclarChange(onChange, multiple, it) },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = multiple.mezclarOpciones,
                onCheckedChange = null, // handled by the row's toggleable
                enabled = editing,
                modifier = Modifier.padding(12.dp),
            )
            Text("Mezclar el orden de las opciones en cada examen")
        }
        Text(
            "Cada alumno ve las opciones en otro orden, para que no se copien. Dejala sin marcar si " +
                "alguna opción depende de su lugar, como «Todas las anteriores».",
            style = MaterialTheme.typography.bodySmall,
        )
        if (editing && onQuitar != null) {
            TextButton(onClick = onQuitar) {
                // Outside the options loop, i is the question number again.
                Text("Quitar pregunta $i")
            }
        }
    }
}

private fun onEnunciadoChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    value: String,
) {
    // Applies the same 500-character limit as PreguntaEditorMultiple.
    onEditorPreguntaChange(
        pregunta.copy(texto = value.take(500))
    )
}

private fun onCorrectaChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    index: Int,
) {
    onEditorPreguntaChange(
        pregunta.copy(correcta = index)
    )
}

private fun onOpcionChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    index: Int,
    value: String,
) {
    // Only the option at index changes, cut to 250 characters; the others are copied as they are.
    onEditorPreguntaChange(
        pregunta.copy(
            opciones = pregunta.opciones.mapIndexed { i, option ->
                if (i == index) value.take(250) else option
            }
        )
    )
}

private fun onOpcionRemove(
    pregunta: PreguntaMultiple,
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    index: Int,
) {
    // The correct index is remapped around the removed option. For example, if the correct index
    // is 3 and option 1 is removed, it becomes 2; if it is 0, it stays 0; if the correct option
    // itself is removed, it becomes null. A null stays null.
    val newCorrecta = pregunta.correcta?.let { correcta ->
        when {
            correcta == index -> null
            correcta > index -> correcta - 1
            else -> correcta
        }
    }
    onEditorPreguntaChange(
        pregunta.copy(
            opciones = pregunta.opciones.filterIndexed { i, _ -> i != index },
            correcta = newCorrecta
        )
    )
}

private fun onOpcionAdd(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
) {
    // Adds a blank option at the end without changing the correct index.
    onEditorPreguntaChange(
        pregunta.copy(opciones = pregunta.opciones + "")
    )
}

private fun onMezclarChange(
    onEditorPreguntaChange: (PreguntaMultiple) -> Unit,
    pregunta: PreguntaMultiple,
    checked: Boolean,
) {
    onEditorPreguntaChange(pregunta.copy(mezclarOpciones = checked))
}

private fun setEvaluativos(destino: MutableState<List<EvaluativoMultiple>>, valor: List<EvaluativoMultiple>) { destino.value = valor }
private fun setEvaluativoSeleccionado(destino: MutableState<EvaluativoMultiple?>, valor: EvaluativoMultiple?) { destino.value = valor }
private fun setResultados(destino: MutableState<ResultadosEvaluativoMultiple?>, valor: ResultadosEvaluativoMultiple?) { destino.value = valor }
private fun setFiltro(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setEditorEvaluativo(destino: MutableState<EvaluativoMultiple?>, valor: EvaluativoMultiple?) { destino.value = valor }
private fun setEditorTitulo(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setEditorRespuestas(destino: MutableState<Map<String, String>>, valor: Map<String, String>) { destino.value = valor }
private fun setEditorCalificaciones(destino: MutableState<Map<String, String>>, valor: Map<String, String>) { destino.value = valor }
private fun setEditorDescripcion(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setEditorInstrucciones(destino: MutableState<String>, valor: String) { destino.value = valor }
private fun setConfirmacion(destino: MutableState<ConfirmacionMultiple?>, valor: ConfirmacionMultiple?) { destino.value = valor }
private fun setEditorTiempo(destino: MutableState<Long?>, valor: Long?) { destino.value = valor }
