/*
 * Renders one calendar entry as a full-width tappable row holding a type marker from Punto, the
 * date or date range in grey, and the title. The entry is looked up by position in the list, and
 * tapping anywhere on the row passes that entry to onDia.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valdaro.xq.ui.theme.Nandu950

@Composable
internal fun CalendarioSectionItem(
    items: List<ElementoCalendario>,
    index: Int,
    onDia: (ElementoCalendario) -> Unit,
    estado: EstadoCalendario
) {
    // index must be a valid position in items, or this throws before anything is drawn.
    val elemento = items[index]
    // clip comes before clickable so the press ripple stays inside the rounded corners, and
    // padding comes after it so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button) { onDia(elemento) }
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Punto(elemento.tipo)
        // A one-day entry, where desde equals hasta, shows a single short date, and any other
        // entry shows both dates joined by an en dash.
        Text(
            text = if (elemento.desde == elemento.hasta) diaCorto(elemento.desde)
            else "${diaCorto(elemento.desde)} – ${diaCorto(elemento.hasta)}",
            color = grisTexto,
            fontSize = 12.sp,
        )
        // Long titles are cut at two lines with an ellipsis, so rows keep a bounded height.
        Text(
            text = elemento.titulo,
            color = Nandu950,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
