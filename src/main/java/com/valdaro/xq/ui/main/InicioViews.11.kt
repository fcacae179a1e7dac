package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valdaro.xq.ui.theme.Nandu600

/**
 * The two chips are mutually exclusive because both read abiertoPrimero. Choosing the second one
 * also sets abiertoSegundo to false, so the dropdown closes.
 */
@Composable
private fun FlowRowScope.nombreChips(
    colors: SelectableChipColors,
    abiertoPrimero: MutableState<Boolean>,
    abiertoSegundo: MutableState<Boolean>,
) {
    FilterChip(
        selected = !abiertoPrimero.value,
        onClick = { abiertoPrimero.value = false },
        label = { filterLabelA() },
        colors = colors,
    )
    FilterChip(
        selected = abiertoPrimero.value,
        onClick = {
            abiertoPrimero.value = true
            abiertoSegundo.value = false
        },
        label = { filterLabelB() },
        colors = colors,
    )
}

@Composable
private fun ColumnScope.semestreMenuItems(
    opciones: List<String>,
    abiertoSegundo: MutableState<Boolean>,
    abiertoPrimero: MutableState<Boolean>,
    valorPrimero: MutableState<String>,
) {
    // This entry switches to the abiertoPrimero mode and clears valorPrimero. The confirm button
    // then stays disabled until a new value is entered.
    DropdownMenuItem(
        text = { menuItemText() },
        onClick = {
            abiertoSegundo.value = false
            abiertoPrimero.value = true
            valorPrimero.value = ""
        },
    )
    opciones.forEach { opcion ->
        DropdownMenuItem(
            text = { Text(opcion) },
            onClick = { selectSemestreItem(opcion, valorPrimero, abiertoSegundo) },
        )
    }
}

/**
 * Closes the menu once an option is picked.
 */
private fun selectSemestreItem(
    opcion: String,
    valorPrimero: MutableState<String>,
    abiertoSegundo: MutableState<Boolean>,
) {
    valorPrimero.value = opcion
    abiertoSegundo.value = false
}

@Composable
private fun FlowRowScope.valorPrimeroChips(
    valoresSugeridos: List<String>,
    colors: SelectableChipColors,
    valorPrimero: MutableState<String>,
) {
    valoresSugeridos.forEach { sugerencia ->
        FilterChip(
            selected = valorPrimero.value.trim().equals(sugerencia, ignoreCase = true),
            onClick = { valorPrimero.value = sugerencia },
            label = { Text(sugerencia) },
            colors = colors,
        )
    }
}

@Composable
private fun FlowRowScope.valorSegundoChips(
    valoresCarreraSugeridos: List<String>,
    colors: SelectableChipColors,
    abiertoTercero: MutableState<Boolean>,
    valorSegundo: MutableState<String>,
) {
    valoresCarreraSugeridos.forEach { sugerencia ->
        FilterChip(
            selected = !abiertoTercero.value && valorSegundo.value.equals(sugerencia, ignoreCase = true),
            onClick = {
                abiertoTercero.value = false
                valorSegundo.value = sugerencia
            },
            label = { Text(sugerencia) },
            colors = colors,
        )
    }
    // Clearing valorSegundo here means the confirm button stays disabled until a value is entered
    // in this mode.
    FilterChip(
        selected = abiertoTercero.value,
        onClick = {
            abiertoTercero.value = true
            valorSegundo.value = ""
        },
        label = { filterLabelC() },
        colors = colors,
    )
}

@Composable
private fun FlowRowScope.valorTerceroChips(
    cursosEnVigencia: List<String>,
    colors: SelectableChipColors,
    valorTercero: MutableState<String>,
) {
    cursosEnVigencia.forEach { curso ->
        FilterChip(
            selected = valorTercero.value.equals(curso, ignoreCase = true),
            onClick = { valorTercero.value = curso },
            label = { Text(curso) },
            colors = colors,
        )
    }
}

/**
 * Values are passed exactly as held, with no trimming.
 */
private fun confirmAction(
    onConfirm: (nombre: String, carrera: String, curso: String) -> Unit,
    valorPrimero: MutableState<String>,
    valorSegundo: MutableState<String>,
    valorTercero: MutableState<String>,
) = onConfirm(valorPrimero.value, valorSegundo.value, valorTercero.value)

@Composable
private fun agregarMateriaDialogContent(
    onConfirm: (nombre: String, carrera: String, curso: String) -> Unit,
    valorPrimero: MutableState<String>,
    valorSegundo: MutableState<String>,
    valorTercero: MutableState<String>,
) {
    Button(
        onClick = { confirmAction(onConfirm, valorPrimero, valorSegundo, valorTercero) },
        // Only enabled once all three fields have a value
        enabled =
            valorPrimero.value.isNotBlank() &&
                valorSegundo.value.isNotBlank() &&
                valorTercero.value.isNotBlank(),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Nandu600,
            ),
    ) {
        confirmButtonLabel()
    }
}
