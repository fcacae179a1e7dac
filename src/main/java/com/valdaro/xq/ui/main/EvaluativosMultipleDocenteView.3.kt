package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Pie del editor: error, progreso de guardado y acciones según el estado del evaluativo.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.PieEditorEvaluativoMultiple(
    evaluativo: EvaluativoMultiple,
    borrador: MutableState<EvaluativoMultiple>,
    habilitado: Boolean,
    ocupado: Boolean,
    error: MutableState<String?>,
    guardando: MutableState<Boolean>,
    duracion: MutableState<String>,
    pesos: MutableState<Map<String, String>>,
    onGuardar: (EvaluativoMultiple, String, Map<String, String>) -> Unit,
    referencia: String,
    extras: MutableState<Map<String, String>>,
    guardable: Boolean,
    existente: Boolean,
    confirmacion: MutableState<ConfirmacionMultiple>
) {
    error.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    if (guardando.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // States other than "publicado" that can't be edited show no action at all.
    if (evaluativo.admiteEdicion) {
        // The question count is capped at 30. That is checked here and not when saving.
        OutlinedButton(
            onClick = {
                // La pregunta nueva hereda la mezcla de opciones de la última.
                val ultima = borrador.value.preguntas.lastOrNull()
                val mezclar = ultima != null && ultima.mezclarOpciones
                borrador.value = borrador.value.copy(
                    preguntas = borrador.value.preguntas + PreguntaMultiple(mezclarOpciones = mezclar)
                )
            },
            enabled = habilitado && borrador.value.preguntas.size < 30
        ) { Text("+ Agregar pregunta") }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    val minutos = duracion.value.toIntOrNull()
                    val pesosLeidos = borrador.value.preguntas.map { pregunta ->
                        val texto = pesos.value[pregunta.id]
                        // A question with no typed weight keeps its stored peso. Typed text
                        // replaces it and becomes null if it can't be read.
                        if (texto == null) pregunta.peso else leerPesoMultiple(texto)
                    }
                    val pesoInvalido = pesosLeidos.indexOf(null)
                    val incompleta = borrador.value.preguntas.indexOfFirst { pregunta ->
                        pregunta.texto.isBlank() ||
                            pregunta.opciones.any { it.isBlank() } ||
                            (pregunta.correcta ?: -1) !in 0 until pregunta.opciones.size
                    }
                    error.value = when {
                        borrador.value.titulo.isBlank() -> "Escribí un título."
                        // Checks run in this order and only the first failure is shown. The title
                        // comes before the duration, the questions and the weights.
                        minutos == null || minutos !in 1..300 -> "Elegí una duración de 1 a 300 minutos."
                        // The number shown is one-based. A missing correcta counts as -1, so it
                        // always fails the range check.
                        incompleta >= 0 ->
                            "Completá el enunciado y las opciones y marcá la correcta en la pregunta ${incompleta + 1}."
                        pesoInvalido >= 0 ->
                            "Ingresá un puntaje de 0,01 a 100, con hasta dos decimales, para la pregunta ${pesoInvalido + 1}."
                        else -> null
                    }
                    if (error.value == null && minutos != null) {
                        // This runs only when no weight failed to parse, so filterNotNull drops
                        // nothing and zip gives each question its own weight in order.
                        val preguntas = borrador.value.preguntas.zip(pesosLeidos.filterNotNull()) { pregunta, peso ->
                            pregunta.copy(peso = peso)
                        }
                        onGuardar(
                            borrador.value.copy(duracionMinutos = minutos, preguntas = preguntas),
                            referencia,
                            extras.value
                        )
                    }
                },
                enabled = habilitado && (guardable || evaluativo.revision == 0)
            ) {
                Text(if (existente) "Guardar cambios" else "Guardar borrador")
            }
        }
    } else if (evaluativo.estado == "publicado") {
        // This only asks for confirmation. The close happens wherever ConfirmacionMultiple.Cerrar
        // is handled.
        OutlinedButton(
            onClick = { confirmacion.value = ConfirmacionMultiple.Cerrar },
            enabled = !ocupado
        ) { Text("Cerrar evaluativo") }
    }
}

@Composable
fun PreguntaEditorMultiple(
    numero: Int,
    pregunta: PreguntaMultiple,
    editable: Boolean,
    peso: String,
    onPeso: (String) -> Unit,
    onCambiar: (PreguntaMultiple) -> Unit,
    onEliminar: () -> Unit,
    imagen: @Composable () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Pregunta $numero",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            OutlinedTextField(
                value = pregunta.texto,
                onValueChange = { onCambiar(pregunta.copy(texto = it)) },
                enabled = editable,
                singleLine = false,
                label = { Text("Enunciado") },
                modifier = Modifier.fillMaxWidth()
            )
            imagen()

            pregunta.opciones.forEachIndexed { i, texto ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the option whose index equals correcta is selected, so at most one is
                    // marked.
                    RadioButton(
                        selected = pregunta.correcta == i,
                        onClick = { onCambiar(pregunta.copy(correcta = i)) },
                        enabled = editable
                    )
                    OutlinedTextField(
                        value = texto,
                        onValueChange = {
                            val nuevas = pregunta.opciones.toMutableList()
                            nuevas[i] = it
                            onCambiar(pregunta.copy(opciones = nuevas))
                        },
                        enabled = editable,
                        singleLine = false,
                        label = { Text("Opción ${'A' + i}") },
                        modifier = Modifier.weight(1f)
                    )
                    // A question always keeps at least two options, because the delete button only
                    // shows while there are more than two.
                    if (editable && pregunta.opciones.size > 2) {
                        IconButton(onClick = {
                            val nuevas = pregunta.opciones.toMutableList().apply { removeAt(i) }
                            // Si la borrada era la correcta, queda sin correcta; si la
                            // correcta estaba después, se corre un lugar.
                            val nuevaCorrecta = when (val c = pregunta.correcta) {
                                null -> null
                                // If the deleted option was the correct one, no option stays
                                // marked. For example, deleting B (1) when C (2) was correct
                                // leaves correcta at 1, which is the same text now shown as B.
                                i -> null
                                else -> c.takeIf { it < i } ?: (c - 1)
                            }
                            onCambiar(pregunta.copy(opciones = nuevas, correcta = nuevaCorrecta))
                        }) {
                            Icon(Icons.Filled.Close, contentDescription = "Eliminar opción ${'A' + i}")
                        }
                    }
                }
            }

            // Adding options stops at seven, which means letters A to G.
            if (editable && pregunta.opciones.size < 7) {
                TextButton(onClick = {
                    onCambiar(pregunta.copy(opciones = pregunta.opciones + ""))
                }) { Text("+ Agregar opción") }
            }

            LabeledSwitchRow(
                titulo = "Mezclar opciones",
                ayuda = "Cambia el orden de A, B, C y D entre preguntas",
                checked = pregunta.mezclarOpciones,
                onCheckedChange = { on ->
                    onCambiar(pregunta.copy(mezclarOpciones = on))
                },
                enabled = editable
            )

            // The weight stays raw text owned by the caller and is only parsed on save. Partial
            // input like "4," is accepted while typing but rejected on save.
            OutlinedTextField(
                value = peso,
                onValueChange = onPeso,
                enabled = editable,
                singleLine = true,
                label = { Text("Peso") },
                placeholder = { Text("100") },
                supportingText = { Text("Indicá cuánto vale en la nota por encima de las demás preguntas.") },
                modifier = Modifier.fillMaxWidth()
            )

            if (editable) {
                TextButton(
                    onClick = onEliminar,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("Eliminar pregunta") }
            }
        }
    }
}

// 0,5, 4,75 y 10 sí; 0,001 y 100,01 no.
private fun leerPesoMultiple(valor: String): Double? {
    // The pattern allows up to three whole digits and at most two decimals, with either '.' or
    // ','. It rejects "0,001", "-1", "1e2" and surrounding spaces.
    if (!formatoPesoMultiple.matches(valor)) return null
    val peso = valor.replace(',', '.').toDoubleOrNull() ?: return null
    // The pattern lets "0" and "100,01" through. The range check turns them into null.
    return peso.takeIf { it in 0.01..100.00 }
}

private val formatoPesoMultiple = Regex("[0-9]{1,3}([.,][0-9]{1,2})?")
