/*
 * Renders the grade card for one lazy-list position. The summary is read from items by index and
 * shown through TarjetaSeleccionable. Clicking the card asks the view model to open that grade by
 * its name. Highlighting is checked against the dashboard state, and an edit button appears only
 * when puedeEditar is set.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu700

class GradosSectionItem(
    private val items: List<GradoResumen>,
    private val materia: String,
    private val state: XqDashboardState,
    private val viewModel: MainScreenViewModel,
    private val puedeEditar: Boolean,
    private val onRenombrar: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside the list, so the list given to the lazy
        // layout must match this one.
        val resumen = items[index]
        // Both comparisons ignore case, so a selected grade named 1A also highlights a card named
        // 1a under the same subject.
        TarjetaSeleccionable(
            titulo = resumen.nombre,
            // A grade card is active only when both its subject and its name match the current selection.
            activa = materia.equals(state.activeMateria, ignoreCase = true) &&
                    resumen.nombre.equals(state.activeDivision, ignoreCase = true),
            onClick = { viewModel.abrirGrado(resumen.nombre) },
            icono = Iconos.grado,
            detalle = plural(resumen.alumnos, "alumno", "alumnos"),
            pie = "Entrar al curso",
            acciones = if (puedeEditar) {
                {
                    // The rename callback receives the grade's name, not its index or its summary.
                    IconButton(onClick = { onRenombrar(resumen.nombre) }) {
                        // The tint follows the Boolean passed to acciones: white when true,
                        // Nandu700 otherwise.
                        Icon(
                            imageVector = Iconos.editar,
                            contentDescription = "Cambiar el nombre de ${resumen.nombre}",
                            modifier = Modifier.size(20.dp),
                            tint = if (it) Color.White else Nandu700
                        )
                    }
                }
            } else null
        )
    }
}
