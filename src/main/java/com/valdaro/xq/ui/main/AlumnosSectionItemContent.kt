/*
 * Renders one student row of a lazy list, with an order number, the name, an optional DNI line,
 * and one block per spreadsheet link found for that student. Links come from a precomputed map
 * keyed by the student's (espacioId, id) pair. A pending link shows why it matched, plus buttons
 * to confirm it or mark it as another person. Any other link shows the linked account and an
 * unlink button. Every button is disabled while `state.vinculandoAlumno` is set or links are
 * loading.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/** One student row, with its pending matches and linked accounts. */
@Composable
fun LazyItemScope.AlumnosSectionItemContent(
    items: List<AlumnoRecord>,
    index: Int,
    numeros: Map<String, Int>,
    state: XqDashboardState,
    vinculosPorFila: Map<Pair<String?, String>, List<VinculoAlumnoPlanilla>>,
    onVincular: (VinculoAlumnoPlanilla) -> Unit,
    onOtraPersona: (VinculoAlumnoPlanilla) -> Unit,
    onDesvincular: (VinculoAlumnoPlanilla) -> Unit,
) {
    // `index` must be a valid position in `items`, or this throws.
    val alumno = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, Nandu200)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `numeros` may lack this id, so a null number can be passed here.
        NumeroDeOrden(numeros[alumno.id])
        // The weight lets the text column take all width left after the number.
        Column(modifier = Modifier.weight(1f)) {
            Text(alumno.nombre, color = Nandu950, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (state.columnConfig.dni) {
                // The stored "S/D" marker gets an explanatory suffix rather than being shown as a
                // bare DNI.
                val dniTexto = if (alumno.dni == "S/D") "DNI: S/D (Sin datos aún)" else "DNI: ${alumno.dni}"
                Text(dniTexto, color = Nandu700, fontSize = 11.sp)
            }
            // A null espacioId is still part of the key; a missing key yields no links and draws
            // nothing more.
            vinculosPorFila[alumno.espacioId to alumno.id].orEmpty().forEach { vinculo ->
                if (vinculo.estado == "pendiente") {
                    Text(
                        when {
                            // Checked first, so a name match with a differing DNI shows the DNI
                            // warning; any coincidencia other than "nombre" falls through to the
                            // DNI text.
                            vinculo.dniDistinto -> "Coincide por apellido y nombre · DNI distinto"
                            vinculo.coincidencia == "nombre" -> "Coincide por apellido y nombre"
                            else -> "Coincide por DNI"
                        },
                        color = Nandu700,
                        fontSize = 11.sp,
                    )
                    // Keying remember on both the callback and the link reuses the same click
                    // lambda across recompositions until either changes.
                    TextButton(
                        onClick = remember(onVincular, vinculo) { { onVincular(vinculo) } },
                        enabled = state.vinculandoAlumno == null && !state.cargandoVinculosPlanilla,
                    ) { VincularLabel(state, vinculo) }
                    // The "other person" choice is offered only for name-based matches.
                    if (vinculo.coincidencia == "nombre") {
                        TextButton(
                            onClick = remember(onOtraPersona, vinculo) { { onOtraPersona(vinculo) } },
                            enabled = state.vinculandoAlumno == null && !state.cargandoVinculosPlanilla,
                        ) { OtraPersonaLabel() }
                    }
                } else {
                    // Any estado other than "pendiente" is treated as an existing link.
                    Text("Cuenta vinculada: ${vinculo.nombre}", color = Nandu700, fontSize = 11.sp)
                    TextButton(
                        onClick = remember(onDesvincular, vinculo) { { onDesvincular(vinculo) } },
                        enabled = state.vinculandoAlumno == null && !state.cargandoVinculosPlanilla,
                    ) { DesvincularLabel() }
                }
            }
        }
    }
}
