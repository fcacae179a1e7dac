package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Margen inferior para que el último ítem no quede debajo del botón "+" flotante. */
private val EspacioBotonFlotante = 96.dp

// ───── MATERIAS — materias de la institución activa ───────────────────────────

@Composable
fun MateriasSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    onAgregar: () -> Unit,
) {
    // Read during composition, so the list is fetched again on every recomposition of this view.
    val materias = viewModel.materiasDeInstitucion()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (materias.isEmpty()) {
            // When puedeEditar is false the action label is null, while onAgregar is still passed.
            item(key = "vacio") {
                EstadoVacio(
                    Iconos.materia,
                    "Todavía no cargaste materias",
                    "Agregá la primera materia que enseñás en ${institucionCorta(state, state.activeInstitucion)}: indicá su nombre, el turno y el grado/curso donde la dictás.",
                    if (puedeEditar) "Agregar materia" else null,
                    onAgregar,
                )
            }
        } else {
            item(key = "indicacion") {
                Text(
                    "Estas materias ya las dictan tus compañeros. Tocá una para ingresar sus turnos.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.65f),
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // Compose requires unique item keys, so two materias with the same nombre would break the
        // list, and so would a nombre equal to "vacio" or "indicacion", which the header item
        // already uses.
        items(materias, key = { it.nombre }) { materia ->
            MateriaCard(
                materia = materia,
                gradosCount = viewModel.gradosDeMateria(materia.nombre).size,
                seleccionada = state.materiaSeleccionada == materia.nombre,
                onClick = {
                    viewModel.seleccionarMateria(materia.nombre)
                    state.activeSubject = materia.nombre
                    state.reveal(XqSection.Turnos)
                },
                onEditar = { viewModel.updateMateria(materia.nombre, it) },
                onEliminar = { viewModel.deleteMateria(materia.nombre) },
            )
        }
    }
}

// ───── TURNOS ─────────────────────────────────────────────────────────────────
// Los turnos son por MATERIA: se listan los de la materia seleccionada.

@Composable
fun TurnosSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    onAgregar: () -> Unit,
) {
    // With no materia selected the name is empty, and that empty name reaches the texts and every
    // updateTurno call below.
    val materia = state.materiaSeleccionada.orEmpty()
    val turnos = viewModel.turnosDeMateria()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (turnos.isEmpty()) {
            item(key = "vacio") {
                EstadoVacio(
                    Iconos.turno,
                    "Sin turnos para $materia",
                    "Agregá el turno y el grado/curso donde dictás $materia.",
                    if (puedeEditar) "Agregar turno" else null,
                    onAgregar,
                )
            }
        } else {
            item(key = "indicacion") {
                Text(
                    "Turnos donde dictás $materia. Tocá uno para ver sus grados y actividades; los agregás o editás acá.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.65f),
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // Keys are turno names, so they must be unique within the materia and differ from "vacio"
        // and "indicacion".
        items(turnos, key = { it.nombre }) { turno ->
            TurnoCard(
                turno = turno,
                materia = materia,
                activado = turno.nombre == state.activeTurno,
                onClick = { viewModel.selectTurno(turno.nombre) },
                onEditar = { viewModel.updateTurno(turno.nombre, materia, it) },
                onEliminar = { viewModel.deleteTurno(turno.nombre) },
            )
        }
    }
}

// ───── GRADOS / CURSOS — para la materia en el turno activado ─────────────────
// Lista los grados/cursos de la materia seleccionada dentro del turno activado.

@Composable
fun GradosSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    onAgregar: () -> Unit,
    onRenombrar: (String) -> Unit,
) {
    // Same empty-name fallback as in Turnos; updateGrado receives it when nothing is selected.
    val materia = state.materiaSeleccionada.orEmpty()
    val grados = viewModel.gradosDeMateriaEnTurno()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (grados.isEmpty()) {
            item(key = "vacio") {
                EstadoVacio(
                    Iconos.grado,
                    "Sin grados/cursos en este turno",
                    "Agregá el grado/curso donde dictás $materia en el turno ${state.activeTurno}.",
                    if (puedeEditar) "Agregar grado/curso" else null,
                    onAgregar,
                )
            }
        } else {
            item(key = "indicacion") {
                Text(
                    "Pulsá la tarjeta del grado/curso donde dictás $materia en ${state.activeTurno} para ver sus actividades y encomiendas. Los con un chip los dejaron tus compañeros y ya están compartidos; si falta uno tuyo, agregalo con «Agregar grado/curso».",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.65f),
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // Keys are only grado names, so two grados with the same name in this turno would collide.
        items(grados, key = { it.nombre }) { grado ->
            GradoCard(
                grado = grado,
                materia = materia,
                compartido = "$materia::${grado.nombre}" in state.gradosCompartidosMateria,
                esElActivo = state.gradoActivo == grado.nombre,
                puedeEditar = puedeEditar,
                onClick = { viewModel.setActivatedGrado(grado.nombre) },
                onRenombrar = { onRenombrar(grado.nombre) },
                onEditar = { viewModel.updateGrado(grado.nombre, materia, it) },
                onEliminar = { viewModel.deleteGrado(grado.nombre) },
            )
        }
    }
}
