/*
 * Renders one subject card per lazy-list index. The card is highlighted when the subject equals
 * state.activeMateria, ignoring case, and clicking it opens that subject through the view model.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class InicioAlumnoItem(
    private val items: List<String>,
    private val state: XqDashboardState,
    private val viewModel: MainScreenViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val materia = items[index]
        TarjetaSeleccionable(
            titulo = materia,
            activa = materia.equals(state.activeMateria, ignoreCase = true),
            onClick = { viewModel.abrirMateria(materia) },
            icono = Iconos.materia,
            pie = "Entrar"
        )
    }
}
