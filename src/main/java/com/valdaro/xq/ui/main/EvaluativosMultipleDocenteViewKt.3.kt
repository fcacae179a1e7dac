package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Scheduling section of the multiple evaluation editor: publish now, schedule,
// remove the schedule, and pick the date and time.
@Composable
private fun LazyItemScope.editorEvaluativoMultipleItem(
    multiple: EvaluativoMultiple,
    reprogramando: Boolean,
    fechaState: MutableState<Long?>,
    editandoState: MutableState<Boolean>,
    confirmacionState: MutableState<ConfirmacionMultiple?>,
    onReprogramar: (Long) -> Unit,
    enabled: Boolean,
    cambiosSinGuardar: Boolean,
) {
        Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
        Text("Habilitación para rendir", style = MaterialTheme.typography.titleMedium)
            // Scheduling only applies to a saved revision without pending changes.
            val puedeProgramar = enabled && !cambiosSinGuardar && multiple.revision > 0
            if (reprogramando) {
                // If reprogramando is true but habilitarEn is null, no current date is shown.
                multiple.habilitarEn?.let { actual ->
                    Text(
                        "Programado para el ${formatFechaHora(actual, ZONA_EVALUATIVOS_MULTIPLE)} (hora argentina)",
                    )
                }
            }
            // This message covers only unsaved changes or revision 0. When enabled is false for
            // another reason, the buttons are disabled without it.
            if (cambiosSinGuardar || multiple.revision == 0) {
                Text(
                    "Guardá los cambios antes de elegir cuándo habilitarlo.",
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Publishing and removing the schedule only set confirmacionState, so each asks
                // for confirmation before anything runs.
                Button(
                    onClick = { confirmacionState.value = ConfirmacionMultiple.Publicar },
                    enabled = puedeProgramar,
                ) {
                    Text("Publicar ahora")
                }
                // Once the editor opens, "Programar" is hidden. Nothing here sets editandoState
                // back to false.
                if (!editandoState.value) {
                    OutlinedButton(
                        onClick = { editandoState.value = true },
                        enabled = puedeProgramar,
                    ) {
                        Text("Programar")
                    }
                }
                if (reprogramando) {
                    TextButton(
                        onClick = { confirmacionState.value = ConfirmacionMultiple.QuitarProgramacion },
                        enabled = puedeProgramar,
                    ) {
                        Text("Quitar programación")
                    }
                }
            }
            if (editandoState.value) {
                // This uses the same zone as formatFechaHora above, so the picked millis and the
                // shown schedule read as the same Argentine wall time.
                DateTimeField(
                    label = "Fecha y hora argentina",
                    value = fechaState.value,
                    onValueChange = { fechaState.value = it },
                    enabled = puedeProgramar,
                    modifier = Modifier.fillMaxWidth(),
                    zone = ZONA_EVALUATIVOS_MULTIPLE,
                )
                // The confirm button appears only once a date is picked, and stays disabled while
                // the pick equals the current habilitarEn, so the same time cannot be saved again.
                fechaState.value?.let { millis ->
                    OutlinedButton(
                        onClick = { onReprogramar(millis) },
                        enabled = puedeProgramar && millis != multiple.habilitarEn,
                    ) {
                        Text(if (reprogramando) "Guardar nueva fecha" else "Confirmar programación")
                    }
                }
            }
    }
}
