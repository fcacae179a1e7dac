/*
 * Renders a stateless up/down control that only reports a -1 or +1 step; the caller keeps the
 * photo order and decides which direction is enabled.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Shows the photo-order heading and the two buttons that move a photo back (-1) or forward (+1).
@Composable
private fun ReordenarFotosTp(anterior: Boolean, siguiente: Boolean, onMover: (Int) -> Unit) {
    Column {
        Text("Orden de las fotos", style = MaterialTheme.typography.titleSmall)
        // FlowRow wraps the buttons onto a new line on narrow widths.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled buttons ignore clicks, so onMover(-1) fires only while anterior is true,
            // and onMover(1) only while siguiente is.
            OutlinedButton(onClick = { onMover(-1) }, enabled = anterior) {
                Text("⬆ Subir") }
            OutlinedButton(onClick = { onMover(1) }, enabled = siguiente) {
                Text("⬇ Bajar") }
        }
    }
}
