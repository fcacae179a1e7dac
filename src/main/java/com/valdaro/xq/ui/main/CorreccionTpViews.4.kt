/*
 * Builds changed copies of a CorreccionTp or its publication settings and passes them to a
 * callback, leaving the originals untouched. The panel shows a status line computed from the
 * correction and the value of rememberMinuteClock. Each of its controls reports a copy of the
 * publication with one field changed. The editar flag disables every control when false.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Helpers that add, edit and remove the points of a correction, and the composables that show the
// publication settings panel and the option checkboxes.

private fun agregarPunto(tp: CorreccionTp, onCambiar: (CorreccionTp) -> Unit) {
    // The new point's name comes from the current count. With two points the new one is "Punto 3".
    // After a removal, a later addition can repeat an existing name.
    onCambiar(tp.copy(puntos = tp.puntos + PuntoTp("Punto ${tp.puntos.size + 1}")))
}

private fun quitarPunto(tp: CorreccionTp, indice: Int, onCambiar: (CorreccionTp) -> Unit) {
    // An index outside the list matches no element, so the callback gets an unchanged list of
    // points.
    onCambiar(tp.copy(puntos = tp.puntos.filterIndexed { i, _ -> i != indice }))
}

/**
 * Only the point at indice gets the new nota. An index out of range leaves every point as it was.
 */
private fun editarNotaPunto(tp: CorreccionTp, indice: Int, nota: String, onCambiar: (CorreccionTp) -> Unit) {
    onCambiar(
        tp.copy(
            puntos = tp.puntos.mapIndexed { i, punto ->
                if (i == indice) punto.copy(nota = nota) else punto
            }
        )
    )
}

@Composable
private fun PublicacionCorreccionTpPanel(
    tp: CorreccionTp,
    editar: Boolean,
    onCambiar: (PublicacionCorreccionTp) -> Unit
) {
    val pub = tp.publicacion
    val ahora = rememberMinuteClock()

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Publicación", style = MaterialTheme.typography.titleMedium)
        Text(
            estadoPublicacionTp(tp, ahora),
            style = MaterialTheme.typography.bodySmall
        )
        PublicacionSelector(
            programar = pub.programar,
            onProgramarChange = remember(onCambiar, pub) { { onCambiar(pub.copy(programar = it)) } },
            publicarEn = pub.publicarEn,
            onPublicarEnChange = remember(onCambiar, pub) { { onCambiar(pub.copy(publicarEn = it)) } },
            editar = editar,
            etiquetaDisponible = "El alumno ve la corrección"
        )
        OpcionCorreccionTp(
            texto = "Avisar al alumno cuando pueda verla",
            marcada = pub.avisar,
            habilitada = editar,
            onCambiar = remember(onCambiar, pub) { { onCambiar(pub.copy(avisar = it)) } }
        )
        OpcionCorreccionTp(
            texto = "Cargar la nota final en la planilla de calificaciones",
            marcada = pub.cargarNota,
            habilitada = editar,
            onCambiar = remember(onCambiar, pub) { { onCambiar(pub.copy(cargarNota = it)) } }
        )
    }
}

@Composable
private fun OpcionCorreccionTp(
    texto: String,
    marcada: Boolean,
    habilitada: Boolean,
    onCambiar: (Boolean) -> Unit
) {
    // The whole row toggles. The Checkbox has a null onCheckedChange, so a tap reaches only this
    // handler and flips the value once. Role.Checkbox gives the row checkbox semantics.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(
                value = marcada,
                enabled = habilitada,
                role = Role.Checkbox,
                onValueChange = onCambiar
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = marcada, onCheckedChange = null, enabled = habilitada)
        Text(
            texto,
            modifier = Modifier.padding(start = 4.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
