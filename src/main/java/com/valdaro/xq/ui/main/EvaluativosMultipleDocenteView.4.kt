package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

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
            onValueChange = { texto -> onTextoChange(onChange, multiple, texto) },
            label = { Text("Enunciado") },
            modifier = Modifier.fillMaxWidth(),
            enabled = editing,
        )
        // The points value stays raw text here and is not parsed, so partial input such as "2." is
        // kept while typing.
        OutlinedTextField(
            value = puntaje,
            onValueChange = onPuntajeChange,
            label = { Text("Puntaje (opcional, para calificar)") },
            modifier = Modifier.fillMaxWidth(),
            enabled = editing,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        // Caller-supplied content goes between the points field and the options.
        extraContent()
        // correcta is zero-based, so a stored 2 is shown as "Opción correcta: 3".
        Text(
            if (editing) {
                "Marcá la opción correcta"
            } else {
                "Opción correcta: ${(multiple.correcta ?: 0) + 1}"
            }
        )
        // selectableGroup lets accessibility services treat the radios as one single-choice set.
        Column(
            Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Inside this loop i is the zero-based option index and shadows the question number;
            // the "Quitar pregunta $i" button further down uses the outer i again.
            multiple.opciones.forEachIndexed { i, opcion ->
                val selected = multiple.correcta == i
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selected,
                        onClick = null, // el click se maneja en el modifier .selectable(...)
                        enabled = editing,
                        modifier = Modifier
                            .selectable(
                                selected = selected,
                                enabled = editing,
                                role = Role.RadioButton,
                                onClick = { onSelectOpcion(onChange, multiple, i) },
                            )
                            .semantics(mergeDescendants = false) {
                                // The radio is not merged with its text field, so this description
                                // tells screen readers which option the button marks.
                                contentDescription = "Opción ${i + 1} correcta"
                            }
                            .padding(12.dp),
                    )
                    OutlinedTextField(
                        value = opcion,
                        onValueChange = { texto -> onOpcionTextoChange(onChange, multiple, i, texto) },
                        label = { Text("Opción ${i + 1}") },
                        enabled = editing,
                        modifier = Modifier.weight(1f),
                    )
                    // Removal is offered only above two options, so this control never leaves
                    // fewer than two.
                    if (editing && multiple.opciones.size > 2) {
                        TextButton(onClick = { onQuitarOpcion(multiple, onChange, i) }) {
                            Text("Quitar")
                        }
                    }
                }
            }
        }
        // Adding stops at six options.
        if (editing && multiple.opciones.size < 6) {
            TextButton(onClick = { onAgregarOpcion(onChange, multiple) }) {
                Text("+ Agregar opción")
            }
        }
        // The whole row toggles, so tapping the label text also flips mezclarOpciones.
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
        // A null onQuitar hides the delete button even while editing.
        if (editing && onQuitar != null) {
            TextButton(onClick = onQuitar) {
                Text("Quitar pregunta $i")
            }
        }
    }
}
