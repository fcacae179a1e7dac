/*
 * Renders the grading section of a correction as editable fields, a placeholder message or a
 * read-only summary. Every edit builds a new CorreccionTp with copy and passes it to onCambiar
 * without changing the shown value. The caller owns the state and must pass the updated value back
 * before the change appears. Points are addressed by their list index throughout.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shows the grade and notes of a correction, with editable fields when allowed and a
// read-only summary otherwise.
@Composable
private fun NotasCorreccionTp(
    correccion: CorreccionTp,
    mostrarCampos: Boolean,
    editar: Boolean,
    onCambiar: (CorreccionTp) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Calificación", style = MaterialTheme.typography.titleMedium)
        // mostrarCampos is checked before revision, so the fields show even when no correction is
        // published; editar only enables or disables them.
        if (mostrarCampos) {
            NotaCampoTp(
                etiqueta = "Nota final (0 a 10)",
                valor = correccion.notaFinal,
                editar = editar,
                modifier = Modifier.fillMaxWidth(),
                onCambiar = { texto -> onCambiar(correccion.copy(notaFinal = texto)) }
            )
            // Each callback captures this pass's index i and replaces the whole list, so the other
            // points keep their values.
            correccion.puntos.forEachIndexed { i, punto ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Titles are cut to 120 characters, so pasting 150 characters keeps the first
                    // 120.
                    OutlinedTextField(
                        value = punto.titulo,
                        onValueChange = { texto ->
                            onCambiar(correccion.copy(puntos = correccion.puntos.mapIndexed { indice, actual ->
                                if (indice == i) actual.copy(titulo = texto.take(120)) else actual
                            }))
                        },
                        modifier = Modifier.weight(1f),
                        enabled = editar,
                        label = { Text("Punto ${i + 1}") },
                        singleLine = true
                    )
                    // Unlike the title, the note text is passed on unchanged here.
                    NotaCampoTp(
                        etiqueta = "Nota",
                        valor = punto.nota,
                        editar = editar,
                        modifier = Modifier.width(78.dp),
                        onCambiar = { texto ->
                            onCambiar(correccion.copy(puntos = correccion.puntos.mapIndexed { indice, actual ->
                                if (indice == i) actual.copy(nota = texto) else actual
                            }))
                        }
                    )
                    // The point is removed from a mutable copy, so the shown list stays untouched.
                    // Later points shift down one and are renumbered: removing point 2 of 3 turns
                    // "Punto 3" into "Punto 2".
                    TextButton(
                        onClick = {
                            onCambiar(correccion.copy(puntos = correccion.puntos.toMutableList().apply { removeAt(i) }))
                        },
                        enabled = editar
                    ) {
                        Text("Quitar punto ${i + 1}")
                    }
                }
            }
            // Adding is disabled once there are 20 points; each new point starts with a blank
            // title and note.
            OutlinedButton(
                onClick = {
                    onCambiar(correccion.copy(puntos = correccion.puntos + PuntoTp(titulo = "", nota = "")))
                },
                enabled = editar && correccion.puntos.size < 20
            ) {
                Icon(Icons.Outlined.Add, contentDescription = null)
                Text("Agregar punto")
            }
        } else if (correccion.revision == 0L) {
            Text("Todavía no hay una corrección publicada.")
        } else {
            Text(
                buildString {
                    append("Nota final: ")
                    // A blank grade, including one of only spaces, shows "Sin nota"; each point
                    // below follows the same rule.
                    append(correccion.notaFinal.ifBlank { "Sin nota" })
                },
                fontWeight = FontWeight.SemiBold
            )
            correccion.puntos.forEach { punto ->
                Text("${punto.titulo} · ${punto.nota.ifBlank { "Sin nota" }}")
            }
        }
    }
}
