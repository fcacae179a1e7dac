package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu800

/**
 * Every editable value lives in a MutableState passed in, so this content only reads and writes
 * state it does not own. A non-null materia or turno replaces its picker with a fixed value and
 * leaves the matching states untouched.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AgregarMateriaDialogContent(
    materia: String?,
    opcionesAsignatura: List<String>,
    turno: String?,
    filterChipColors: SelectableChipColors,
    usaDropdownState: MutableState<Boolean>,
    expandidoState: MutableState<Boolean>,
    asignaturaState: MutableState<String>,
    opcionesDropdown: List<String>,
    opcionesTurno: List<String>,
    usaTurnoChipsState: MutableState<Boolean>,
    turnoSeleccionadoState: MutableState<String>,
    opcionesGrado: List<String>,
    gradoState: MutableState<String>
) {
    val usaDropdown by usaDropdownState
    var expandido by expandidoState
    var asignatura by asignaturaState

    val usaTurnoChips by usaTurnoChipsState
    var turnoSeleccionado by turnoSeleccionadoState

    var grado by gradoState

    // Scrolls so the grade field stays reachable when the chip rows wrap onto several lines.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Without a fixed subject it is picked from a list or typed in by hand
        if (materia == null) {
            Text(
                text = "Asignatura",
                color = Nandu800,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OpcionesAsignatura(
                    selectableFilterChipColors = filterChipColors,
                    usaDropdown = usaDropdownState,
                    expandido = expandidoState
                )
            }

            // usaDropdown false shows the read-only menu. True shows the free-text field with
            // suggestion chips under it.
            if (!usaDropdown) {
                ExposedDropdownMenuBox(
                    expanded = expandido,
                    onExpandedChange = { expandido = it }
                ) {
                    // The empty onValueChange with readOnly means the value changes only through
                    // menu items. The PrimaryNotEditable anchor makes a tap open the menu instead
                    // of the keyboard.
                    OutlinedTextField(
                        value = asignatura,
                        onValueChange = { },
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Materia") },
                        placeholder = { Text("Seleccionar") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandido) },
                        singleLine = true
                    )

                    // An empty opcionesDropdown still opens, as a menu with no items.
                    ExposedDropdownMenu(
                        expanded = expandido,
                        onDismissRequest = { expandido = false }
                    ) {
                        OpcionesDropdownAsignatura(
                            opciones = opcionesDropdown,
                            expandido = expandidoState,
                            usaDropdown = usaDropdownState,
                            asignatura = asignaturaState
                        )
                    }
                }
            } else {
                // Input over 80 characters is cut, e.g. a 100-character paste keeps the first 80.
                // Characters capitalization only asks the keyboard for capitals, so lowercase text
                // is still accepted.
                OutlinedTextField(
                    value = asignatura,
                    onValueChange = { asignatura = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Nombre de la materia") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true
                )

                // Suggestion chips appear only in free-text mode and only when there are options
                // to show.
                if (opcionesAsignatura.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ChipsAsignaturaLista(
                            opciones = opcionesAsignatura,
                            selectableFilterChipColors = filterChipColors,
                            asignatura = asignaturaState
                        )
                    }
                }
            }
        } else {
            DatoFijo("Materia", materia)
        }

        if (turno == null) {
            Text(
                text = "Turno",
                color = Nandu800,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChipsTurno(
                    opcionesTurno = opcionesTurno,
                    selectableFilterChipColors = filterChipColors,
                    usaTurnoChips = usaTurnoChipsState,
                    turnoSeleccionado = turnoSeleccionadoState
                )
            }

            // usaTurnoChips true means free-text entry, not chips: the field appears only after
            // "Escribir otro" is chosen.
            if (usaTurnoChips) {
                // Input is cut to 40 characters, the same cap as the grado field.
                OutlinedTextField(
                    value = turnoSeleccionado,
                    onValueChange = { turnoSeleccionado = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Turno") },
                    singleLine = true
                )
            }
        } else {
            DatoFijo("Turno", turno)
        }

        Text(
            text = "Grado/curso",
            color = Nandu800,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChipsGrado(
                opcionesGrado = opcionesGrado,
                selectableFilterChipColors = filterChipColors,
                grado = gradoState
            )
        }

        // Chips and this field edit the same grado, with no mode switch. Typing an option's exact
        // text highlights its chip, and tapping a chip overwrites whatever was typed. Input is cut
        // to 40 characters.
        OutlinedTextField(
            value = grado,
            onValueChange = { grado = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = { Text("Grado/curso") },
            singleLine = true
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.OpcionesAsignatura(
    selectableFilterChipColors: SelectableChipColors,
    usaDropdown: MutableState<Boolean>,
    expandido: MutableState<Boolean>
) {
    // Both chips close the menu, so switching mode never leaves a popup open over the other input.
    FilterChip(
        selected = !usaDropdown.value,
        onClick = { usaDropdown.value = false; expandido.value = false },
        shape = RoundedCornerShape(12.dp),
        colors = selectableFilterChipColors,
        label = { Text("Desplegar opciones", fontSize = 12.sp) }
    )
    FilterChip(
        selected = usaDropdown.value,
        onClick = { usaDropdown.value = true; expandido.value = false },
        shape = RoundedCornerShape(12.dp),
        colors = selectableFilterChipColors,
        label = { Text("Escribir otra", fontSize = 12.sp) }
    )
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.OpcionesDropdownAsignatura(
    opciones: List<String>,
    expandido: MutableState<Boolean>,
    usaDropdown: MutableState<Boolean>,
    asignatura: MutableState<String>
) {
    // Picking an item stores it, stays in menu mode and closes the menu.
    opciones.forEach { item ->
        DropdownMenuItem(
            text = { Text(item) },
            onClick = { asignatura.value = item; usaDropdown.value = false; expandido.value = false },
            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
        )
    }
}
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ChipsAsignaturaLista(
    opciones: List<String>,
    selectableFilterChipColors: SelectableChipColors,
    asignatura: MutableState<String>
) {
    // Selection compares exact text. Typed text equal to an option highlights that chip, and
    // duplicate entries highlight together.
    opciones.forEachIndexed { _, item ->
        FilterChip(
            selected = asignatura.value == item,
            onClick = { asignatura.value = item },
            label = { Text(item, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            shape = RoundedCornerShape(12.dp),
            colors = selectableFilterChipColors
        )
    }
}
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ChipsTurno(
    opcionesTurno: List<String>,
    selectableFilterChipColors: SelectableChipColors,
    usaTurnoChips: MutableState<Boolean>,
    turnoSeleccionado: MutableState<String>
) {
    // A preset chip shows as selected only outside free-text mode, so typed text that matches a
    // preset does not highlight it.
    opcionesTurno.forEachIndexed { _, item ->
        FilterChip(
            selected = !usaTurnoChips.value && turnoSeleccionado.value == item,
            onClick = { usaTurnoChips.value = false; turnoSeleccionado.value = item },
            shape = RoundedCornerShape(12.dp),
            colors = selectableFilterChipColors,
            label = { Text(item, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }

    // This chip only switches mode. turnoSeleccionado is kept, so the text field starts with the
    // last preset picked rather than empty.
    FilterChip(
        selected = usaTurnoChips.value,
        onClick = { usaTurnoChips.value = true },
        shape = RoundedCornerShape(12.dp),
        colors = selectableFilterChipColors,
        label = { Text("Escribir otro", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    )
}
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ChipsGrado(
    opcionesGrado: List<String>,
    selectableFilterChipColors: SelectableChipColors,
    grado: MutableState<String>
) {
    opcionesGrado.forEachIndexed { _, item ->
        FilterChip(
            selected = grado.value == item,
            onClick = { grado.value = item },
            shape = RoundedCornerShape(12.dp),
            colors = selectableFilterChipColors,
            label = { Text(item, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }
}
