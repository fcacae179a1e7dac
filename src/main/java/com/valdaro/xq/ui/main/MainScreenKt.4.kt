/*
 * Builds parts of the main dashboard screen in Compose: the attendance card, a helper that passes
 * entered form values to a submit callback, and a dialog for choosing which columns are shown. The
 * card and the dialog keep no state of their own. They read XqDashboardState or
 * ColumnVisibilityConfig and hand every click to callbacks from the caller, so all changes happen
 * outside this file.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950

// Content of the attendance card: title, selected date, date picker button and the submit button.
@Composable
private fun ColumnScope.AsistenciaCardContent(
    state: XqDashboardState,
    onTomarClick: () -> Unit,
    onFechaClick: () -> Unit,
    esHoy: Boolean,
    fechaTexto: String,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) gives the title column the remaining width, so the date button keeps
            // its natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Tomar Asistencia", color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // esHoy only appends the "(Hoy)" label, and fechaTexto is shown as given with no
                // formatting here.
                Text(
                    text = if (esHoy) "Fecha: $fechaTexto (Hoy)" else "Fecha: $fechaTexto",
                    color = Nandu800,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            OutlinedButton(onClick = onFechaClick, shape = RoundedCornerShape(8.dp)) {
                Text("📅 Cambiar fecha", fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The button is disabled when the group has no students, so onTomarClick cannot fire for
        // an empty list.
        Button(
            onClick = onTomarClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.alumnos.isNotEmpty(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Nandu700,
            ),
        ) {
            // The label follows the same rule as enabled: with 3 students it reads "✓ Tomar
            // asistencia (3 alumnos)", and with none it explains why the button is off.
            Text(
                if (state.alumnos.isEmpty()) "Sin alumnos en este grupo"
                else "✓ Tomar asistencia (${state.alumnos.size} alumnos)",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

private fun submitAsistencia(
    onSubmit: (String, Int?) -> Unit,
    codigoState: MutableState<String>,
    cantidadState: MutableState<String>,
) {
    // toIntOrNull turns blank or non-numeric input into null, so "12" gives 12 while "" or "abc"
    // reaches onSubmit as null instead of throwing. The code text is passed on unchanged.
    onSubmit(codigoState.value, cantidadState.value.toIntOrNull())
}

@Composable
private fun ColumnsVisibilityDialog(
    config: ColumnVisibilityConfig,
    onToggle: (String) -> Unit,
    onPreset: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both a dismiss request and the confirm button call onDismiss, and toggles and presets go
    // straight to their callbacks. The dialog therefore closes only when the caller stops showing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ColumnsVisibilityDialogLambda0(onDismiss = onDismiss) },
        title = { Text("Mostrar columnas") },
        text = { ColumnsVisibilityDialogLambda1(config = config, onToggle = onToggle, onPreset = onPreset) },
    )
}
