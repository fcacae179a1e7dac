/*
 * Renders one turno row of a lazy list as a selectable card listing its grados, and opens that
 * turno through the view model on click.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TurnosItemContent(
    private val items: List<Any?>,
    private val materia: String,
    private val state: XqDashboardState,
    private val viewModel: MainScreenViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Assumes the item at this index is a TurnoResumen; any other type throws.
        val turno = items[index] as TurnoResumen
        // The card is active only when both the owning materia and the turno match the dashboard
        // state, ignoring case, so a same-named turno under another materia stays unhighlighted.
        TarjetaSeleccionable(
            titulo = "Turno ${turno.nombre}",
            activa = materia.equals(state.activeMateria, ignoreCase = true) &&
                turno.nombre.equals(state.activeTurno, ignoreCase = true),
            onClick = remember(viewModel, turno) { TurnoAbrirAction(viewModel, turno) },
            icono = Iconos.turno,
            detalle = turno.grados.joinToString(" · "),
            pie = plural(turno.grados.size, "grado/curso", "grados/cursos"),
        )
    }
}
