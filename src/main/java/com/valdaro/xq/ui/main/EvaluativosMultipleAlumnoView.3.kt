package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Card content of a multiple-choice question as the student answers it.
@Composable
private fun ColumnScope.PreguntaAlumnoMultipleContent(
    index: Int,
    pregunta: PreguntaMultiple,
    api: EvaluativosMultipleApi,
    nombre: String,
    token: String,
    elegida: Int?,
    onElegir: (Int?) -> Unit,
    enabled: Boolean,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "$index. ${pregunta.texto}",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "Puntaje: ${formatearNota(pregunta.peso)}",
            style = MaterialTheme.typography.bodySmall
        )
        if (pregunta.tieneImagen) {
            ImagenPreguntaMultiple(api, nombre, pregunta.id, token = token)
        }
        // selectableGroup marks the rows as one radio group for accessibility services.
        Column(Modifier.selectableGroup()) {
            pregunta.opciones.forEachIndexed { idx, opcion ->
                val selected = elegida == idx
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { onElegir(idx) },
                        )
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the whole Row, through selectable, handles the tap and
                    // exposes one radio node; a second handler here would duplicate it.
                    RadioButton(
                        selected = selected,
                        onClick = null,
                        enabled = enabled,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                    Text(opcion)
                }
            }
        }
        // Lets the student clear the chosen option.
        if (elegida != null) {
            TextButton(
                onClick = { onElegir(null) },
                enabled = enabled,
            ) { Text("Borrar") }
        }
    }
}

@Composable
private fun ResultadoEvaluativoAlumno(
    intento: IntentoMultiple,
    notasPublicadas: Boolean,
    onVerResolucion: () -> Unit,
) {
    // The attempt number is shown only from the second attempt on.
    Text(
        text = if (intento.numeroIntento > 1) "Intento ${intento.numeroIntento} · ${intento.etiqueta}" else intento.etiqueta,
        style = MaterialTheme.typography.titleMedium,
    )
    PuntajeEvaluativoMultiple(intento)
    // A null notaVisible is treated as a grade not yet published.
    if (intento.notaVisible == null) {
        Text("Vas a ver la nota cuando tu docente la publique.")
    }
    // The resolution is offered only once grades are published and no further attempt is enabled.
    if (notasPublicadas && !intento.reintentoHabilitado) {
        TextButton(
            onClick = onVerResolucion,
        ) { Text("Ver resolución") }
    }
}
