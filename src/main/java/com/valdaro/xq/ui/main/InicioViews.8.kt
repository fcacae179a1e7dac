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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu600

/**
 * Confirm stays disabled until the institution name has a non-blank character. Both values go to
 * onConfirm untrimmed, and a blank modalidad is allowed through.
 */
@Composable
fun AgregarInstitucionDialog(
    onDismiss: () -> Unit,
    onConfirm: (institucion: String, secundario: String) -> Unit
) {
    // remember keeps these values only while the dialog stays in composition, so a configuration
    // change resets them to their defaults.
    var institucion by remember { mutableStateOf("") }
    var secundario by remember { mutableStateOf("Secundario - Común") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar institución") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // take(120) cuts pasted text instead of rejecting it. The Characters
                // capitalization is only a keyboard hint, so pasted or typed lowercase is kept as
                // is.
                OutlinedTextField(
                    value = institucion,
                    onValueChange = { institucion = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Institución") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
                )
                // take(80) truncates longer input the same way.
                OutlinedTextField(
                    value = secundario,
                    onValueChange = { secundario = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Modalidad") }
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(institucion, secundario) },
                enabled = institucion.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
            ) { Text("Agregar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
