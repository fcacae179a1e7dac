package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu500
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800

// --- Renombrar grado (conserva materias, alumnos, calificaciones y asistencias) ---

@Composable
fun RenombrarGradoDialog(actual: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The field starts with the current name. remember has no key, so if actual changes while the
    // dialog is open, the typed text stays as it is.
    var nuevo by remember { mutableStateOf(actual) }
    // Confirm is enabled only for non-blank text whose trimmed form differs from actual, so " 3A "
    // is rejected when actual is "3A". onConfirm still receives the untrimmed text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Renombrar grado", color = Nandu800, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Se actualiza \"$actual\" en este turno y se conservan sus materias, alumnos, calificaciones y asistencias.", color = Nandu700, fontSize = 12.sp)
                // The new name is capped at 40 characters.
                OutlinedTextField(value = nuevo, onValueChange = { nuevo = it.take(40) }, modifier = Modifier.fillMaxWidth(), label = { Text("Nuevo nombre") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(nuevo) }, enabled = nuevo.isNotBlank() && nuevo.trim() != actual, colors = ButtonDefaults.buttonColors(containerColor = Nandu600)) { Text("Renombrar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar", color = Nandu500) } }
    )
}
