package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID

// Part of the editor for a multiple-choice evaluation. This section builds the
// editor's state, the confirmation dialog and the back-press and launcher handling,
// then lays out the content list. Members used here and declared elsewhere in the class:
//
// fun volver(ocupado: Boolean, huboCambios: Boolean, onVolver: () -> Unit, subiendo: MutableState<Boolean>, confirmacion: MutableState<ConfirmacionMultiple?>)
// fun getAdmiteEdicion(multiple: EvaluativoMultiple): Boolean
// fun onDocumentPicked(scope: CoroutineScope, documentos, subiendo, creadoPorId, context: Context, erroresState, uri: Uri?)
// fun onConfirmAction(accion: ConfirmacionMultiple, onVolver, onPublicar, onQuitarProgramacion, onCerrar, confirmacion)
// fun LazyListScope.buildContent(...)
@Composable
private fun EditorEvaluativoMultiple(
    api: EvaluativosMultipleApi,
    guardado: EvaluativoMultiple,
    ocupado: Boolean,
    onVolver: () -> Unit,
    onGuardar: (EvaluativoMultiple, String, Map<String, String>) -> Unit,
    onPublicar: () -> Unit,
    onProgramar: (Long) -> Unit,
    onQuitarProgramacion: () -> Unit,
    onCerrar: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on guardado, so the edit copy and these text and map states reset whenever a different
    // saved version arrives, discarding in-progress edits.
    val multipleState = remember(guardado) { mutableStateOf(guardado) }
    val duracionTexto = remember(guardado) { mutableStateOf(guardado.duracionMinutos.toString()) }
    val erroresState = remember(guardado) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val preguntasState = remember(guardado) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Not keyed, so documents, upload flag, creator id and pending confirmation survive a change
    // of guardado.
    val documentos = remember { mutableStateOf<Map<String, String>?>(null) }
    val subiendo = remember { mutableStateOf(false) }
    val creadoPorId = remember { mutableStateOf<Long?>(null) }
    val confirmacion = remember { mutableStateOf<ConfirmacionMultiple?>(null) }
    // Only the exact estado string "programado" counts as scheduled.
    val programado = guardado.estado == "programado"
    // Si se programa la habilitación; arranca según el estado guardado.
    val marcada = rememberSaveable(guardado.id, guardado.revision) {
        mutableStateOf(programado)
    }
    // Metadatos de habilitación de la versión en edición (programación).
    val programarEstadoState = rememberSaveable(guardado.id, guardado.revision) {
        mutableStateOf(guardado.habilitarEn)
    }
    val multiple = multipleState.value
    // UUID nuevo con cada cambio de la edición.
    val idempotencykey = remember(multiple, duracionTexto.value, erroresState.value, preguntasState.value) { UUID.randomUUID().toString() }
    // Duration is compared as text, so with 30 saved, typing "30" is no change but "030" is. Any
    // non-empty errors or questions map counts as a change even if it matches the saved data.
    val huboCambios = multiple != guardado || duracionTexto.value != guardado.duracionMinutos.toString() || erroresState.value.isNotEmpty() || preguntasState.value.isNotEmpty()
    // Editing is blocked while an operation is running or a document is uploading, even if the
    // evaluation itself allows it.
    val admiteEdicion = getAdmiteEdicion(guardado) && !ocupado && !subiendo.value
    // Always enabled. volver receives huboCambios and the busy flags so it can decide whether to
    // leave or ask for confirmation.
    BackHandler { volver(ocupado, huboCambios, onVolver, subiendo, confirmacion) }
    val selectorDocumento = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // user picked a file
        onDocumentPicked(scope, documentos, subiendo, creadoPorId, context, erroresState, uri)
    }

    val content: LazyListScope.() -> Unit = { buildContent(guardado, ocupado, huboCambios, onVolver, multipleState, admiteEdicion, duracionTexto, subiendo, confirmacion, programado, programarEstadoState, marcada, onProgramar, preguntasState, erroresState, api, selectorDocumento, documentos, creadoPorId, onGuardar, idempotencykey) }
    // The dialog stays visible while a confirmation is pending. Dismissing or cancelling clears
    // it.
    confirmacion.value?.let { accion ->
        val (titulo, texto, accionTexto) = when (accion) {
            ConfirmacionMultiple.Salir -> Triple("Salir de la edición", "Se perderán los cambios sin guardar.", "Salir")
            ConfirmacionMultiple.Publicar -> Triple("Habilitar evaluativo ahora", "Los alumnos de la pizarra podrán rendirlo y las preguntas quedarán bloqueadas para edición.", "Habilitar ahora")
            ConfirmacionMultiple.QuitarProgramacion -> Triple("Quitar programación", "El evaluativo quedará como borrador hasta que lo habilites.", "Quitar programación")
            ConfirmacionMultiple.Cerrar -> Triple("Cerrar evaluativo", "Los alumnos que ya empezaron podrán entregar dentro de su plazo. Con el evaluativo cerrado solo podrán volver a rendir quienes tengan tu autorización.", "Cerrar evaluativo")
        }
        // confirmacion is passed along so onConfirmAction controls when the dialog closes after
        // acting.
        AlertDialog(onDismissRequest = { confirmacion.value = null }, confirmButton = { TextButton(onClick = { onConfirmAction(accion, onVolver, onPublicar, onQuitarProgramacion, onCerrar, confirmacion) }) { Text(accionTexto) } }, dismissButton = { TextButton(onClick = { confirmacion.value = null }) { Text("Cancelar") } }, title = { Text(titulo) }, text = { Text(texto) })
    }
    LazyColumn(modifier = Modifier.imePadding(), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}
