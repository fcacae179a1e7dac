package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers of the multiple-answer evaluative editor, the confirmation and
// back-navigation helpers, the image picker callback, and the lazy list content that lays out
// the editor fields, the admission row and the questions.
// Members used here but declared elsewhere in this file:
//   val EvaluativoMultiple.admiteEdicion: Boolean
//   fun fijarEvaluativo(state: MutableState<EvaluativoMultiple>, multiple: EvaluativoMultiple)
//   fun fijarTextoNumero(state: MutableState<String>, s: String)
//   fun fijarIdPreguntaPendiente(state: MutableState<String?>, s: String?)
//   fun fijarMensajeError(state: MutableState<String?>, s: String?)
//   fun fijarConfirmacion(state: MutableState<ConfirmacionMultiple?>, multiple: ConfirmacionMultiple?)
//   fun editorPregunta(index: Int, pregunta: PreguntaMultiple, ...)
//   fun editorItemAdmision(...)
//   fun editorItemNota(...)
//   suspend fun elegirImagen(...)

internal fun evaluativo(state: MutableState<EvaluativoMultiple>): EvaluativoMultiple = state.value

private fun textoNumero(state: MutableState<String>): String = state.value

internal fun respuestas(state: MutableState<Map<String, String>>): Map<String, String> = state.value

internal fun comentarios(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun idPreguntaPendiente(state: MutableState<String?>): String? = state.value

private fun estaCargando(state: MutableState<Boolean>): Boolean = state.value

/**
 * The only shared setter for the loading flag; readers above treat true as "block navigation and
 * editing actions".
 */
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

// Leaves the editor, asking for confirmation first when there are unsaved changes.
internal fun volver(
    bloqueado: Boolean,
    hayCambios: Boolean,
    onVolver: () -> Unit,
    cargando: MutableState<Boolean>,
    confirmacion: MutableState<ConfirmacionMultiple?>
) {
    // While blocked or loading this does nothing at all, not even ask for confirmation.
    if (!bloqueado && !estaCargando(cargando)) {
        if (hayCambios) {
            // Returns without navigating; leaving happens later only if the Salir confirmation is
            // accepted.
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
    evaluativo: MutableState<EvaluativoMultiple>,
    uri: Uri?
) {
    // The pending id is read and cleared before the uri is checked, so a cancelled pick (null uri)
    // also drops the pending question and uploads nothing.
    val id = idPreguntaPendiente(idPregunta)
    fijarIdPreguntaPendiente(idPregunta, null)
    if (uri != null && id != null) {
        // Loading is set and the old error cleared before the coroutine starts, so the editor is
        // blocked as soon as the picker returns, not when the upload begins.
        fijarCargando(cargando, true)
        fijarMensajeError(mensajeError, null)
        scope.launch {
            elegirImagen(id, context, uri, evaluativo, mensajeError, cargando)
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
    // The dialog state is cleared first, so the dialog closes before the confirmed action runs,
    // even when that action leaves the screen.
    fijarConfirmacion(confirmacion, null)
    when (confirmada) {
        ConfirmacionMultiple.Salir -> onSalir()
        ConfirmacionMultiple.Publicar -> onPublicar()
        ConfirmacionMultiple.QuitarProgramacion -> onQuitarProgramacion()
        ConfirmacionMultiple.Cerrar -> onCerrar()
    }
}

/**
 * Builds the editor screen as lazy items in a fixed order: header fields first, then the optional
 * admission row, one item per question, and the grade item last.
 */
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
    horaLimite: MutableState<String?>,
    onAdmision: () -> Unit,
    nota: MutableState<String?>,
    respuestas: MutableState<Map<String, String>>,
    api: EvaluativosMultipleApi,
    elegirImagen: ManagedActivityResultLauncher<String, Uri?>,
    idPregunta: MutableState<String?>,
    mensajeError: MutableState<String?>,
    alConfirmar: (EvaluativoMultiple, Int?, Boolean) -> Unit,
    texto: String
) {
    // Back is disabled under the same conditions that make volver do nothing.
    item {
        TextButton(
            onClick = {
                volver(bloqueado, hayCambios, onVolver, cargando, confirmacion)
            },
            enabled = !bloqueado && !estaCargando(cargando)
        ) { Text("Volver") }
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
            // onCheckedChange is null because the row's toggleable handles the click, so a tap
            // toggles the value once, not twice.
            Checkbox(
                checked = evaluativo(evaluativo).mostrarNotaAlEntregar,
                onCheckedChange = null,
                enabled = editable,
                modifier = Modifier
                    .padding(12.dp),
            )
            Text("Mostrar la nota al terminar el examen")
        }
        // Shown only while the grade is not revealed on submission.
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
    // Tests the passed-in multiple rather than the edited state, so the admission row depends on
    // that value only.
    if (multiple.admiteEdicion) {
        item {
            editorItemAdmision(
                editable,
                hayCambios,
                multiple,
                admisionActiva,
                tiempoLimite,
                horaLimite,
                confirmacion,
                onAdmision
            )
        }
    }
    val preguntas = evaluativo(evaluativo).preguntas
    // Items are keyed by question id, so ids must be unique within the list; the list throws on
    // duplicate keys.
    itemsIndexed(preguntas, key = { _, pregunta -> pregunta.id }) { index, pregunta ->
        editorPregunta(index, pregunta, editable, nota, evaluativo, respuestas, api, multiple, elegirImagen, idPregunta)
    }
    item {
        editorItemNota(multiple, evaluativo, editable, bloqueado, mensajeError, cargando, textoNumero, nota, alConfirmar, texto, respuestas, hayCambios, admisionActiva, confirmacion)
    }
}
