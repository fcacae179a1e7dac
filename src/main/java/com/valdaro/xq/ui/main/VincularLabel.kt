/*
 * Text labels for a row's actions, with one label that reflects saving state.
 */
package com.valdaro.xq.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun VincularLabel(state: XqDashboardState, fila: VinculoAlumnoPlanilla) = Text(
    if (state.vinculandoAlumno == fila) "Guardando…" else "Vincular con ${fila.nombre}"
)

@Composable
internal fun OtraPersonaLabel() = Text("Es otra persona")

@Composable
internal fun DesvincularLabel() = Text("Desvincular")
