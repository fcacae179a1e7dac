/*
 * Builds a Compose editor for a multiple-choice evaluation. EditorEvaluativoMultiple keeps the
 * draft evaluation, the duration text, per-question weight text and a per-question map as state
 * tied to the saved version, and passes them to editorItems. editorItems lays out the fields, the
 * scheduling section and one editor per question in a LazyColumn. Leaving, publishing, removing
 * the schedule and closing all go through a ConfirmacionMultiple value: setting it shows an
 * AlertDialog, and alConfirmarDialogo clears it before running the matching callback. Editing is
 * disabled while the caller reports busy or an image is being prepared, and scheduling needs a
 * saved revision with no pending changes.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Part of the editor for a multiple-choice evaluation. This section builds the
// editor's state, the confirmation dialog and the back-press and launcher handling,
// then lays out the content list with editorItems below.
@Composable
internal fun EditorEvaluativoMultiple(
    api: EvaluativosMultipleApi,
    guardado: EvaluativoMultiple,
    ocupado: Boolean,
    onVolver: () -> Unit,
    onGuardar: (EvaluativoMultiple, String, Map<String, String?>) -> Unit,
    onPublicar: () -> Unit,
    onProgramar: (Long) -> Unit,
    onQuitarProgramacion: () -> Unit,
    onCerrar: () -> Unit,
    onEliminar: () -> Unit,
    onReabrir: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft starts as guardado, and every state keyed on guardado is rebuilt when the caller
    // passes a different saved evaluation, which drops unsaved edits; the states remembered
    // without a key (upload flag, pending question, message, confirmation) survive that swap.
    val multipleState = remember(guardado) { mutableStateOf(guardado) }
    // Duration is held as text so partial input can stay in the field; huboCambios compares it as
    // a string, so a saved 30 against typed "030" counts as a change.
    val duracionTexto = remember(guardado) { mutableStateOf(guardado.duracionMinutos.toString()) }
    // Per-question map of nullable strings: the picker callback writes into it, it is handed to
    // onGuardar, and any entry at all marks the editor as changed.
    val erroresState = remember(guardado) { mutableStateOf<Map<String, String?>>(emptyMap()) }
    // Weight text typed per question id; an entry overrides the stored weight shown in the list,
    // and any entry marks the editor as changed.
    val preguntasState = remember(guardado) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // alElegirImagen reads this as the pending question id and clears it.
    val documentos = remember { mutableStateOf<String?>(null) }
    val subiendo = remember { mutableStateOf(false) }
    // Goes to alElegirImagen and to the footer as the message slot.
    val creadoPorId = remember { mutableStateOf<String?>(null) }
    val confirmacion = remember { mutableStateOf<ConfirmacionMultiple?>(null) }
    val programado = guardado.estado == "programado"
    // Si se programa la habilitación; arranca según el estado guardado.
    val marcada = rememberSaveable(guardado.id, guardado.revision) {
        // Keyed by id and revision, so it survives recreation but resets once a new revision is
        // saved; the scheduling section uses it to show or hide the date picker, so a scheduled
        // evaluation opens with the picker visible.
        mutableStateOf(programado)
    }
    // Metadatos de habilitación de la versión en edición (programación).
    val programarEstadoState = rememberSaveable(guardado.id, guardado.revision) {
        // This is the date the scheduling section edits; while it is null the confirm button is
        // not shown.
        mutableStateOf(guardado.habilitarEn)
    }
    val multiple = multipleState.value
    // UUID nuevo con cada cambio de la edición.
    val idempotencykey = remember(multiple, duracionTexto.value, erroresState.value, preguntasState.value) { UUID.randomUUID().toString() }
    // Any one difference is enough: a changed draft, duration text that no longer matches the
    // saved minutes, or any entry in either per-question map.
    val huboCambios = multiple != guardado || duracionTexto.value != guardado.duracionMinutos.toString() || erroresState.value.isNotEmpty() || preguntasState.value.isNotEmpty()
    // Editing is allowed only if the saved evaluation allows it and nothing is running, so
    // starting an image preparation locks every field at once.
    val admiteEdicion = guardado.admiteEdicion && !ocupado && !subiendo.value
    // The handler is always enabled, so while busy or uploading the back press is consumed and
    // volver ignores it instead of leaving.
    BackHandler { volver(ocupado, huboCambios, onVolver, subiendo, confirmacion) }
    // Runs on every picker result, including a cancelled pick with a null uri, which
    // alElegirImagen handles.
    val selectorDocumento = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // user picked a file
        alElegirImagen(scope, documentos, subiendo, creadoPorId, context, erroresState, uri)
    }

    // Arguments are positional and many share types, so the order must match editorItems exactly;
    // for example, programarEstadoState becomes tiempoLimite and marcada becomes horaLimite.
    val content: LazyListScope.() -> Unit = { editorItems(guardado, ocupado, huboCambios, onVolver, multipleState, admiteEdicion, duracionTexto, subiendo, confirmacion, programado, programarEstadoState, marcada, onProgramar, preguntasState, erroresState, api, selectorDocumento, documentos, creadoPorId, onGuardar, idempotencykey, onEliminar, onReabrir) }
    // The same dialog serves all four confirmations; only the texts and the action run on confirm
    // differ.
    confirmacion.value?.let { accion ->
        val (titulo, texto, accionTexto) = when (accion) {
            ConfirmacionMultiple.Salir -> Triple("Salir de la edición", "Se perderán los cambios sin guardar.", "Salir")
            ConfirmacionMultiple.Publicar -> Triple("Habilitar evaluativo ahora", "Los alumnos de la pizarra podrán rendirlo y las preguntas quedarán bloqueadas para edición.", "Habilitar ahora")
            ConfirmacionMultiple.QuitarProgramacion -> Triple("Quitar programación", "El evaluativo quedará como borrador hasta que lo habilites.", "Quitar programación")
            ConfirmacionMultiple.Cerrar -> Triple("Cerrar evaluativo", "Los alumnos que ya empezaron podrán entregar dentro de su plazo. Con el evaluativo cerrado solo podrán volver a rendir quienes tengan tu autorización.", "Cerrar evaluativo")
        }
        // Dismissing or cancelling only clears the confirmation; the confirm button hands the kept
        // action to alConfirmarDialogo.
        AlertDialog(onDismissRequest = { confirmacion.value = null }, confirmButton = { TextButton(onClick = { alConfirmarDialogo(accion, onVolver, onPublicar, onQuitarProgramacion, onCerrar, confirmacion) }) { Text(accionTexto) } }, dismissButton = { TextButton(onClick = { confirmacion.value = null }) { Text("Cancelar") } }, title = { Text(titulo) }, text = { Text(texto) })
    }
    // imePadding keeps the fields above the soft keyboard while typing.
    LazyColumn(modifier = Modifier.imePadding(), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

// State readers and writers of the multiple-answer evaluative editor, the confirmation and
// back-navigation helpers, the image picker callback, and the lazy list content that lays out
// the editor fields, the admission row and the questions.

internal fun evaluativo(state: MutableState<EvaluativoMultiple>): EvaluativoMultiple = state.value

private fun textoNumero(state: MutableState<String>): String = state.value

internal fun respuestas(state: MutableState<Map<String, String>>): Map<String, String> = state.value

internal fun comentarios(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun idPreguntaPendiente(state: MutableState<String?>): String? = state.value

private fun estaCargando(state: MutableState<Boolean>): Boolean = state.value

internal fun fijarCargando(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun mensajeError(state: MutableState<String?>): String? = state.value

private fun confirmacion(state: MutableState<ConfirmacionMultiple?>): ConfirmacionMultiple? = state.value

private fun dialogoVisible(state: MutableState<Boolean>): Boolean = state.value

private fun fijarDialogoVisible(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun tiempoLimite(state: MutableState<Long?>): Long? = state.value

private fun fijarEvaluativo(state: MutableState<EvaluativoMultiple>, multiple: EvaluativoMultiple) { state.value = multiple }
private fun fijarTextoNumero(state: MutableState<String>, s: String) { state.value = s }
private fun fijarIdPreguntaPendiente(state: MutableState<String?>, s: String?) { state.value = s }
private fun fijarMensajeError(state: MutableState<String?>, s: String?) { state.value = s }
private fun fijarConfirmacion(state: MutableState<ConfirmacionMultiple?>, multiple: ConfirmacionMultiple?) { state.value = multiple }

// Leaves the editor, asking for confirmation first when there are unsaved changes.
internal fun volver(
    bloqueado: Boolean,
    hayCambios: Boolean,
    onVolver: () -> Unit,
    cargando: MutableState<Boolean>,
    confirmacion: MutableState<ConfirmacionMultiple?>
) {
    // While busy or loading the call does nothing.
    if (!bloqueado && !estaCargando(cargando)) {
        // With unsaved changes the Salir dialog is shown instead, and confirming it reaches
        // onVolver through alConfirmarDialogo.
        if (hayCambios) {
            fijarConfirmacion(confirmacion, ConfirmacionMultiple.Salir)
            return
        }
        onVolver()
    }
}

// Result of the image picker: uploads the chosen image for the question that asked for it.
private fun alElegirImagen(
    scope: CoroutineScope,
    idPregunta: MutableState<String?>,
    cargando: MutableState<Boolean>,
    mensajeError: MutableState<String?>,
    context: Context,
    imagenes: MutableState<Map<String, String?>>,
    uri: Uri?
) {
    // The pending id is taken and cleared before checking the uri, so a cancelled pick does not
    // leave a stale id for the next result.
    val id = idPreguntaPendiente(idPregunta)
    fijarIdPreguntaPendiente(idPregunta, null)
    if (uri != null && id != null) {
        // The loading flag and cleared message are set before the coroutine starts, so the editor
        // locks and the old message disappears in the same frame.
        fijarCargando(cargando, true)
        fijarMensajeError(mensajeError, null)
        scope.launch {
            prepararImagenElegida(id, context, uri, imagenes, mensajeError, cargando)
        }
    }
}

// Closes the confirmation dialog and runs the action that was confirmed.
private fun alConfirmarDialogo(
    confirmada: ConfirmacionMultiple,
    onSalir: () -> Unit,
    onPublicar: () -> Unit,
    onQuitarProgramacion: () -> Unit,
    onCerrar: () -> Unit,
    confirmacion: MutableState<ConfirmacionMultiple?>
) {
    // Cleared first so the dialog closes even if the action leads away from the screen.
    fijarConfirmacion(confirmacion, null)
    when (confirmada) {
        ConfirmacionMultiple.Salir -> onSalir()
        ConfirmacionMultiple.Publicar -> onPublicar()
        ConfirmacionMultiple.QuitarProgramacion -> onQuitarProgramacion()
        ConfirmacionMultiple.Cerrar -> onCerrar()
    }
}

private fun LazyListScope.editorItems(
    multiple: EvaluativoMultiple,
    bloqueado: Boolean,
    hayCambios: Boolean,
    onVolver: () -> Unit,
    evaluativo: MutableState<EvaluativoMultiple>,
    editable: Boolean,
    textoNumero: MutableState<String>,
    cargando: MutableState<Boolean>,
    confirmacion: MutableState<ConfirmacionMultiple?>,
    admisionActiva: Boolean,
    tiempoLimite: MutableState<Long?>,
    horaLimite: MutableState<Boolean>,
    onAdmision: (Long) -> Unit,
    nota: MutableState<Map<String, String>>,
    respuestas: MutableState<Map<String, String?>>,
    api: EvaluativosMultipleApi,
    elegirImagen: ManagedActivityResultLauncher<String, Uri?>,
    idPregunta: MutableState<String?>,
    mensajeError: MutableState<String?>,
    alConfirmar: (EvaluativoMultiple, String, Map<String, String?>) -> Unit,
    texto: String,
    onEliminar: () -> Unit,
    onReabrir: () -> Unit
) {
    // First item: back button, title, duration, the grade-visibility toggle and its notes.
    item {
        TextButton(
            onClick = {
                volver(bloqueado, hayCambios, onVolver, cargando, confirmacion)
            },
            enabled = !bloqueado && !estaCargando(cargando)
        ) { Text("Volver") }
        // Input longer than 120 characters is cut, not rejected, so pasted text keeps its first
        // 120 characters.
        OutlinedTextField(
            value = evaluativo(evaluativo).titulo,
            onValueChange = {
                fijarEvaluativo(evaluativo, evaluativo(evaluativo).copy(titulo = it.take(120)))
            },
            enabled = editable,
            label = { Text("Tu evaluativo necesita un título") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth(),
        )
        // Non-digits are dropped and then the result is cut to three characters, so typing "12a34"
        // stores "123"; an empty string is allowed here.
        OutlinedTextField(
            value = textoNumero(textoNumero),
            onValueChange = { fijarTextoNumero(textoNumero, it.filter(Char::isDigit).take(3)) },
            enabled = editable,
            label = { Text("Elige el número") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth(),
        )
        // The whole row is the toggle target with a checkbox role, so tapping the label also flips
        // mostrarNotaAlEntregar.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = evaluativo(evaluativo).mostrarNotaAlEntregar,
                    enabled = editable,
                    role = Role.Checkbox,
                    onValueChange = {
                        fijarEvaluativo(
                            evaluativo,
                            evaluativo(evaluativo).copy(mostrarNotaAlEntregar = it)
                        )
                    }
                )
        ) {
            // With a null onCheckedChange the checkbox only shows the value and the row takes the
            // click, which avoids two overlapping click targets.
            Checkbox(
                checked = evaluativo(evaluativo).mostrarNotaAlEntregar,
                onCheckedChange = null,
                enabled = editable,
                modifier = Modifier
                    .padding(12.dp),
            )
            Text("Mostrar la nota al terminar el examen")
        }
        // This note appears only when the grade is hidden at hand-in.
        if (!evaluativo(evaluativo).mostrarNotaAlEntregar) {
            Text(
                text = "El alumno verá la nota cuando la publiques."
            )
        }
        Text(
            text = "La resolución estará disponible después de publicar las notas.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The scheduling section depends on the saved evaluation, not the draft, so toggling draft
    // fields cannot show or hide it.
    if (multiple.admiteEdicion) {
        item {
            editorEvaluativoMultipleItem(
                multiple,
                admisionActiva,
                tiempoLimite,
                horaLimite,
                confirmacion,
                onAdmision,
                editable,
                hayCambios
            )
        }
    }
    // Questions come from the draft, so added, replaced or removed questions show up before
    // saving.
    val preguntas = evaluativo(evaluativo).preguntas
    // Question ids are the list keys, so they must be unique; LazyColumn does not accept duplicate
    // keys.
    itemsIndexed(preguntas, key = { _, pregunta -> pregunta.id }) { index, pregunta ->
        // Questions are shown numbered from 1. An in-progress weight edit takes precedence over the
        // stored weight, and deleting is only offered while more than one question remains.
        PreguntaEditorMultiple(
            index + 1,
            pregunta,
            editable,
            nota.value[pregunta.id] ?: formatearNota(pregunta.peso),
            PesoEditadoChange(pregunta, nota),
            ReemplazarPreguntaAction(evaluativo),
            EliminarPreguntaAction(pregunta, evaluativo, respuestas, nota).takeIf { preguntas.size > 1 },
            PreguntaContent(pregunta, api, multiple, editable, respuestas, elegirImagen, idPregunta)
        )
    }
    item {
        // The footer gets the saved evaluation, the draft and every edit map, plus whether a
        // revision has been saved already.
        PieEditorEvaluativoMultiple(multiple, evaluativo, editable, bloqueado, mensajeError, cargando, textoNumero, nota, alConfirmar, texto, respuestas, hayCambios, multiple.revision > 0, confirmacion, onEliminar, onReabrir)
    }
}

// Scheduling section of the multiple evaluation editor: publish now, schedule,
// remove the schedule, and pick the date and time.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.editorEvaluativoMultipleItem(
    multiple: EvaluativoMultiple,
    reprogramando: Boolean,
    fechaState: MutableState<Long?>,
    editandoState: MutableState<Boolean>,
    confirmacionState: MutableState<ConfirmacionMultiple?>,
    onReprogramar: (Long) -> Unit,
    enabled: Boolean,
    cambiosSinGuardar: Boolean,
) {
        Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
        Text("Habilitación para rendir", style = MaterialTheme.typography.titleMedium)
            // Scheduling only applies to a saved revision without pending changes.
            val puedeProgramar = enabled && !cambiosSinGuardar && multiple.revision > 0
            // The current schedule is shown only if the evaluation is scheduled and has a date.
            if (reprogramando) {
                multiple.habilitarEn?.let { actual ->
                    Text(
                        "Programado para el ${formatFechaHora(actual, ZONA_EVALUATIVOS_MULTIPLE)} (hora argentina)",
                    )
                }
            }
            // The hint covers both cases in which scheduling is blocked by saving: pending edits
            // or a revision of 0.
            if (cambiosSinGuardar || multiple.revision == 0) {
                Text(
                    "Guardá los cambios antes de elegir cuándo habilitarlo.",
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Publishing only sets the Publicar confirmation; onPublicar runs after the dialog
                // is accepted.
                Button(
                    onClick = { confirmacionState.value = ConfirmacionMultiple.Publicar },
                    enabled = puedeProgramar,
                ) {
                    Text("Publicar ahora")
                }
                // Once the picker is open this button is hidden, and the only way back is a new
                // revision resetting the flag.
                if (!editandoState.value) {
                    OutlinedButton(
                        onClick = { editandoState.value = true },
                        enabled = puedeProgramar,
                    ) {
                        Text("Programar")
                    }
                }
                // Removing the schedule is offered only for an evaluation already scheduled, and
                // it also goes through the confirmation dialog.
                if (reprogramando) {
                    TextButton(
                        onClick = { confirmacionState.value = ConfirmacionMultiple.QuitarProgramacion },
                        enabled = puedeProgramar,
                    ) {
                        Text("Quitar programación")
                    }
                }
            }
            // The picker writes straight into fechaState; nothing is sent until the button below
            // is pressed.
            if (editandoState.value) {
                DateTimeField(
                    label = "Fecha y hora argentina",
                    publicarEnMillis = fechaState.value,
                    onFechaChange = { fechaState.value = it },
                    enabled = puedeProgramar,
                    modifier = Modifier.fillMaxWidth(),
                    zone = ZONA_EVALUATIVOS_MULTIPLE,
                )
                // The button is disabled while the chosen time equals the saved one, so
                // resubmitting the same date is blocked; its label depends on whether a schedule
                // already exists.
                fechaState.value?.let { millis ->
                    OutlinedButton(
                        onClick = { onReprogramar(millis) },
                        enabled = puedeProgramar && millis != multiple.habilitarEn,
                    ) {
                        Text(if (reprogramando) "Guardar nueva fecha" else "Confirmar programación")
                    }
                }
            }
    }
}
