package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Shows a dialog to add a subject. When materiaFija is set, the subject is shown fixed; when
 * turnoFijo is set, the turno and grado pickers are hidden. onConfirm gets (materia, turno, grado)
 * in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgregarMateriaDialog(
    titulo: String,
    materiaFija: String?,
    turnoFijo: String?,
    turnosSugeridos: List<String>,
    gradosSugeridos: (String) -> List<String>,
    materiasExtras: Collection<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
) {
    // These remember calls have no keys, so changes to materiaFija or turnoFijo after the first
    // composition do not reset the fields.
    var materia by remember { mutableStateOf(materiaFija ?: "") }
    var sugerenciasMateriaAbiertas by remember { mutableStateOf(false) }
    var buscarMateria by remember { mutableStateOf(false) }
    // With no fixed turno and an empty turnosSugeridos, turno starts empty, which keeps the
    // confirm button disabled.
    var turno by remember { mutableStateOf(turnoFijo ?: turnosSugeridos.firstOrNull().orEmpty()) }
    var turnoExpandido by remember { mutableStateOf(false) }
    // grado is only set from the grade dropdown, which exists only when turnoFijo is null;
    // otherwise it stays empty and is passed empty to onConfirm.
    var grado by remember { mutableStateOf("") }
    // Keyed only on turno: grades are re-fetched when turno changes, but not when a new
    // gradosSugeridos lambda arrives with the same turno.
    val gradosDelTurno = remember(turno) { gradosSugeridos(turno) }
    val catalogoMaterias = remember(materiasExtras) { catalogoMaterias(materiasExtras) }
    // When materiaFija is set, the list stays empty, so the empty-suggestion checks below never
    // apply to a fixed subject.
    val sugerencias = remember(materia, materiasExtras) {
        if (materiaFija == null) sugerirMaterias(materia, materiasExtras) else emptyList()
    }
    val etiquetaSelector = FilterChipDefaults.filterChipColors(
        selectedContainerColor = Nandu700,
        selectedLabelColor = Color.White,
    )
    // Confirm needs non-blank materia and turno but not grado. The typed text is sent as-is and
    // need not match any suggestion.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(materia, turno, grado) },
                enabled = materia.isNotBlank() && turno.isNotBlank(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text("Agregar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(titulo, color = Nandu950, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Materia", color = Nandu950, fontWeight = FontWeight.SemiBold)
                    if (materiaFija != null) {
                        FilterChip(
                            selected = true,
                            onClick = {},
                            label = { Text(materiaFija) },
                            colors = etiquetaSelector,
                            leadingIcon = {
                                Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                        )
                    } else {
                        ExposedDropdownMenuBox(
                            expanded = sugerenciasMateriaAbiertas,
                            onExpandedChange = { sugerenciasMateriaAbiertas = it },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Every keystroke reopens the suggestions. The field is flagged as an
                            // error only while they are open, the text is non-blank and nothing
                            // matches.
                            OutlinedTextField(
                                value = materia,
                                onValueChange = {
                                    materia = it
                                    sugerenciasMateriaAbiertas = true
                                },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                                singleLine = true,
                                label = { Text("Escribi la materia") },
                                isError = sugerenciasMateriaAbiertas && materia.isNotBlank() && sugerencias.isEmpty(),
                                supportingText = {
                                    Text(
                                        if (sugerenciasMateriaAbiertas && sugerencias.isEmpty()) {
                                            "No existe. Revisa la ortografia o busca la materia."
                                        } else {
                                            "Acepta nombres cercanos si no coinciden exactamente."
                                        }
                                    )
                                },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = sugerenciasMateriaAbiertas && materia.isNotBlank(),
                                    )
                                },
                            )
                            // The menu also requires non-blank text, so clearing the field hides
                            // it even while sugerenciasMateriaAbiertas is still true.
                            ExposedDropdownMenu(
                                expanded = sugerenciasMateriaAbiertas && materia.isNotBlank(),
                                onDismissRequest = { sugerenciasMateriaAbiertas = false },
                            ) {
                                // When nothing matches, a disabled row is shown instead of an
                                // empty menu, so the open menu still explains itself.
                                if (sugerenciasMateriaAbiertas && materia.isNotBlank() && sugerencias.isEmpty()) {
                                    DropdownMenuItem(
                                        text = {
                                            Text("No encontre esa materia")
                                        },
                                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                                        onClick = {},
                                        enabled = false,
                                    )
                                } else {
                                    // Picking a suggestion replaces the typed text with the exact
                                    // option and closes the menu.
                                    sugerencias.forEach { opcion ->
                                        DropdownMenuItem(
                                            text = { Text(opcion, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                            onClick = {
                                                materia = opcion
                                                sugerenciasMateriaAbiertas = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        OutlinedButton(
                            onClick = { buscarMateria = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Buscar materia")
                        }
                    }
                }
                // With a fixed turno, only this label is shown; grado is not editable here.
                if (turnoFijo != null) {
                    Text("$turnoFijo - $grado", color = Nandu700, fontWeight = FontWeight.SemiBold)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text("Turno", color = Nandu950, fontWeight = FontWeight.SemiBold)
                        // Changing turno clears grado because the available grades depend on
                        // turno.
                        ScrollSelector(items = turnosSugeridos, selected = turno, onSelect = { turno = it; grado = "" })
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text("Grado", color = Nandu950, fontWeight = FontWeight.SemiBold)
                        // turnoExpandido controls the grade menu, not the turno selector.
                        ExposedDropdownMenuBox(
                            expanded = turnoExpandido,
                            onExpandedChange = { turnoExpandido = it },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Read-only, so grado can only come from gradosDelTurno.
                            OutlinedTextField(
                                value = grado,
                                onValueChange = {},
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                                readOnly = true,
                                singleLine = true,
                                label = { Text("Seleccioná el grado") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = turnoExpandido) },
                            )
                            ExposedDropdownMenu(
                                expanded = turnoExpandido,
                                onDismissRequest = { turnoExpandido = false },
                            ) {
                                // An empty gradosDelTurno opens an empty menu and leaves grado
                                // empty.
                                gradosDelTurno.forEach { opcion ->
                                    DropdownMenuItem(
                                        text = { Text(opcion) },
                                        onClick = { grado = opcion; turnoExpandido = false },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
