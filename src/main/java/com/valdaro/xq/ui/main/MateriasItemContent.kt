/*
 * Renders one materia row of a lazy list as a selectable card. The card is highlighted when its
 * name matches the active materia, ignoring case, and clicking it opens that materia through the
 * view model.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MateriasItemContent(
    private val items: List<Any?>,
    private val state: XqDashboardState,
    private val viewModel: MainScreenViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Assumes the item at this index is a MateriaResumen; any other type throws.
        val materia = items[index] as MateriaResumen
        // The remembered click action is rebuilt only when viewModel or materia changes; the
        // detail says "Turno " only for exactly one turno.
        TarjetaSeleccionable(
            titulo = materia.nombre,
            activa = materia.nombre.equals(state.activeMateria, ignoreCase = true),
            onClick = remember(viewModel, materia) { AbrirMateriaAction(viewModel, materia) },
            icono = Iconos.materia,
            detalle = "${if (materia.turnos.size == 1) "Turno " else "Turnos "}${
                materia.turnos.joinToString(
                    ", "
                )
            } · ${plural(materia.cursos, "curso", "cursos")}",
            pie = "Ver turnos",
        )
    }
}
