package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950

@Composable
internal fun agregarMateriaDialogLambda22(function: () -> Unit) {
    // Calls the given callback as-is, with no clearing of the dialog's fields.
    TextButton(onClick = function) { Text("Cancelar") }
}

@Composable
private fun DatoFijo(etiqueta: String, valor: String) {
    Column {
        Text(etiqueta, color = Nandu800, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(valor, color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}


@Composable
fun AgregarAlumnoDialog(
    contexto: String,
    onDismiss: () -> Unit,
    onConfirm: (nombre: String, dni: String) -> Unit,
) {
    // remember keeps the typed text across recompositions, but not across a configuration change.
    val nombreState = remember { androidx.compose.runtime.mutableStateOf("") }
    val dniState = remember { androidx.compose.runtime.mutableStateOf("") }
    // The confirm button is enabled only while the name has non-blank text. The DNI may be left
    // empty. Both values reach onConfirm exactly as typed, without trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(leerNombre(nombreState), leerDni(dniState)) },
                enabled = leerNombre(nombreState).isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
            ) { Text("Agregar") }
        },
        dismissButton = { agregarAlumnoDialogLambda7(onDismiss) },
        title = { Text("Agregar alumno") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(contexto, color = Nandu700, fontSize = 12.sp)
                // Input is cut to 120 characters. Characters capitalization only asks the keyboard
                // for capitals, so lowercase text can still come through.
                OutlinedTextField(
                    value = leerNombre(nombreState),
                    onValueChange = { agregarAlumnoDialogLambda2(nombreState, it.take(120)) },
                    label = { Text("Apellido y nombre") },
                    placeholder = { Text("APELLIDO, NOMBRE") },
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Characters,
                    ),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Input is cut to 12 characters. KeyboardType.Number is only a keyboard hint, so
                // pasted non-digits are still accepted.
                OutlinedTextField(
                    value = leerDni(dniState),
                    onValueChange = { agregarAlumnoDialogLambda5(dniState, it.take(12)) },
                    label = { Text("DNI (opcional)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Si todavía no tenés el DNI, dejalo vacío: se registra como S/D y lo completás después.",
                    color = Nandu700,
                    fontSize = 11.sp,
                )
            }
        },
    )
}

/**
 * Reading the state during composition makes the dialog recompose on each edit, which keeps the
 * enabled flag current.
 */
private fun leerNombre(nombreState: androidx.compose.runtime.MutableState<String>): String {
    return nombreState.value
}

private fun leerDni(dniState: androidx.compose.runtime.MutableState<String>): String {
    return dniState.value
}
