package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950

private const val SIN_ASIGNATURA = "Sin asignatura seleccionada"
private const val SIN_DIVISION = "Sin grado/curso seleccionado"
val EspacioBotonFlotante = 96.dp

// Looks up the institution whose "nivel - nombre" label matches and returns only its name.
fun institucionCorta(state: XqDashboardState, etiqueta: String): String =
    state.instituciones.firstOrNull { "${it.nivel} - ${it.nombre}".equals(etiqueta, true) }?.nombre ?: etiqueta

/**
 * Any count other than 1 takes the plural form, zero and negatives included: plural(0, "alumno",
 * "alumnos") gives "0 alumnos" and plural(1, ...) gives "1 alumno".
 */
private fun plural(cantidad: Int, singular: String, plural: String) =
    "$cantidad ${if (cantidad != 1) plural else singular}"

/**
 * Selectable card that stacks icon, upper label, title, detail, footer, extra content and actions
 * in that order. Each optional part is drawn only when it is non-null, so an empty string still
 * takes up a spaced row.
 */
@Composable
fun TarjetaSeleccionable(
    titulo: String,
    activa: Boolean,
    onClick: () -> Unit,
    icono: ImageVector? = null,
    etiquetaSuperior: String? = null,
    detalle: String? = null,
    pie: String? = null,
    extra: (@Composable () -> Unit)? = null,
    acciones: (@Composable RowScope.(Boolean) -> Unit)? = null
) {
    // The same shape is used for clip, border and Card so the click ripple, the outline and the
    // background share the 12dp corners.
    val forma = RoundedCornerShape(12.dp)
    // Active cards invert the palette, placing white text on a Nandu700 background.
    val colorTexto = if (activa) Color.White else Nandu950
    val colorSecundario = if (activa) Nandu100 else Nandu700
    // clip comes before clickable so the ripple stays inside the rounded corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .border(
                width = if (activa) 2.dp else 1.dp,
                color = if (activa) Nandu800 else Nandu200,
                shape = forma
            )
            .clickable(role = Role.Button, onClick = onClick),
        shape = forma,
        colors = CardDefaults.cardColors(
            containerColor = if (activa) Nandu700 else Color.White
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (icono != null) {
                // The icon has no content description, so accessibility services read only the
                // texts.
                Icon(imageVector = icono, contentDescription = null, tint = colorTexto)
            }
            if (etiquetaSuperior != null) {
                Text(
                    text = etiquetaSuperior,
                    style = MaterialTheme.typography.labelLarge,
                    color = colorSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = titulo,
                style = MaterialTheme.typography.titleMedium,
                color = colorTexto,
                lineHeight = MaterialTheme.typography.titleMedium.lineHeight,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
            if (detalle != null) {
                Text(
                    text = detalle,
                    style = MaterialTheme.typography.labelMedium,
                    color = colorSecundario,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            if (pie != null) {
                Text(
                    text = pie,
                    style = MaterialTheme.typography.labelSmall,
                    color = colorSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            if (extra != null) {
                extra()
            }
            if (acciones != null) {
                // The actions receive the active flag so they can match the inverted colors.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = { acciones(activa) }
                )
            }
        }
    }
}
