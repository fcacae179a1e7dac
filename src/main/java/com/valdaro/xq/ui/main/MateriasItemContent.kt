package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MateriasItemContent(
    private val items: List<Any?>,
    private val state: XqDashboardState,
    private val viewModel: MainScreenViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This cast throws unless every item in the list is a MateriaResumen.
        val materia = items[index] as MateriaResumen
        TarjetaSeleccionable(
            titulo = materia.nombre,
            seleccionada = materia.nombre.equals(state.activeMateria, ignoreCase = true),
            onClick = remember(viewModel, materia) { MateriaAbrirAction(viewModel, materia) },
            icono = Iconos.materia,
            subtitulo = "${if (materia.turnos.size == 1) "Turno " else "Turnos "}${
                materia.turnos.joinToString(
                    ", "
                )
            } · ${materia.cursos.plural("curso", "cursos")}",
            badge = "Ver turnos",
        )
    }
}
