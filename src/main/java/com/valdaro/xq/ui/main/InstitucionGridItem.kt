/*
 * Draws one institution as a selectable grid card, labelled by its level and name. The card counts
 * as active when that label equals the dashboard's active institution. It shows a subject count
 * taken from the view model, a collaborative marker when the label is listed, and a share button
 * whose wording depends on the plan.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.ui.theme.Nandu700

@Composable
fun LazyGridItemScope.InstitucionGridItem(
    item: InstitucionRecord,
    vm: MainScreenViewModel,
    ui: XqDashboardState,
    onCompartir: (InstitucionRecord) -> Unit,
) {
    // The level - name label is used for the active check, and trimmed and uppercased for the
    // collaborative lookup.
    val etiqueta = item.nivel + " - " + item.nombre
    val cantidadMaterias = vm.cantidadMaterias(item)
    // Zero subjects shows a fixed message instead of a plural form: 0 gives "Sin materias
    // cargadas", while 3 is passed to plural.
    val descripcionMaterias =
        if (cantidadMaterias == 0) "Sin materias cargadas"
        else plural(cantidadMaterias, "materia", "materias")

    // Only collaborative institutions get this slot, and it draws the people icon only while the
    // card is selected.
    val marcaColaborativa: (@Composable RowScope.(Boolean) -> Unit)? =
        if (etiqueta.trim().uppercase() in ui.institucionesColaborativas) {
            { if (it) Icon(Iconos.people, null, tint = Color.White, modifier = Modifier.size(16.dp)) }
        } else null
    TarjetaSeleccionable(
        titulo = item.nombre,
        activa = ui.activeInstitucion == etiqueta,
        onClick = { vm.abrirInstitucion(item) },
        icono = Iconos.institucion,
        etiquetaSuperior = item.nivel,
        detalle = descripcionMaterias,
        pie = "Ver materias",
        acciones = { seleccionada ->
            marcaColaborativa?.invoke(this, seleccionada)
            TextButton(
                onClick = { onCompartir(item) },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                // Icon and text turn white on a selected card and use Nandu700 otherwise.
                Icon(
                    Iconos.compartir,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = if (seleccionada) Color.White else Nandu700,
                )
                Spacer(Modifier.width(4.dp))
                // The button stays visible when sharing isn't allowed; only its wording changes,
                // and a click still calls onCompartir.
                Text(
                    if (ui.puedeCompartirRecursos) "Compartir" else "Compartir (plan pago)",
                    color = if (seleccionada) Color.White else Nandu700,
                    fontSize = 12.sp,
                )
            }
        },
    )
}
