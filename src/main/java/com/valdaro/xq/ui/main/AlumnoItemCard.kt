/*
 * Renders one entry of a lazy list as a full-width card: it looks up the entry by index and passes
 * it, together with the shared mutable states, view model and dashboard state, to AlumnoCardBody.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class AlumnoItemCard(
    private val items: List<PizarraAlumno>,
    private val evaluativoDestacado: MutableState<TrimesterCode?>,
    private val viewModel: MainScreenViewModel,
    private val salirDe: MutableState<PizarraAlumno?>,
    private val state: XqDashboardState,
) {

    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List.get throws IndexOutOfBoundsException for any
        // other value.
        val alumno = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            AlumnoCardBody(
                alumno = alumno,
                evaluativoDestacado = evaluativoDestacado,
                viewModel = viewModel,
                salirDe = salirDe,
                state = state,
            )
        }
    }
}
