package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class VincularLabel(
    private val state: XqDashboardState,
    private val fila: VinculoAlumnoPlanilla,
) {
    /**
     * Only the row equal to vinculandoAlumno shows the saving text; every other row keeps its link
     * label.
     */
    @Composable
    fun RowScope.Label() = Text(
        if (state.vinculandoAlumno == fila) "Guardando…" else "Vincular con ${fila.nombre}"
    )
}
