package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valdaro.xq.data.InstitucionRecord

/**
 * Bottom padding so the last row can scroll clear of the floating button.
 */
private val EspacioBotonFlotante = 96.dp

@Composable
fun InicioSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    usarCuadricula: Boolean,
    onAgregar: () -> Unit,
    onCompartir: (InstitucionRecord) -> Unit,
    onDejarDeCompartir: (String) -> Unit,
) {
    // Read-only students get their own list; the return keeps the editable grid from being
    // composed as well.
    if (state.isAlumnoReadOnly) {
        InicioAlumno(state, viewModel)
        return
    }

    // Con cuadrícula, columnas adaptativas de al menos 300dp; si no, una sola columna.
    val columnas = if (usarCuadricula) GridCells.Adaptive(300.dp) else GridCells.Fixed(1)

    LazyVerticalGrid(
        columns = columnas,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Estados de cabecera/vacío ocupan todo el ancho de la grilla.
        if (state.instituciones.isEmpty()) {
            item(key = "vacio", span = { GridItemSpan(maxLineSpan) }) {
                EstadoVacio(
                    icono = Iconos.institucion,
                    titulo = "Agregá tu primera institución",
                    descripcion = "Cargá la escuela donde enseñás. Después vas a sumar tus materias, turnos y grados/cursos.",
                    textoAccion = if (puedeEditar) "Agregar institución" else null,
                    onAccion = onAgregar,
                )
            }
        } else {
            // Only one of "vacio" or "indicacion" is ever present, so they never compete for the
            // top row.
            item(key = "indicacion", span = { GridItemSpan(maxLineSpan) }) {
                IndicacionInicial()
            }
        }

        // Keyed by id so rows keep their state when the list reorders. Ids must be unique.
        items(state.instituciones, key = { it.id }) { institucion ->
            InstitucionItem(institucion, viewModel, state, onCompartir)
        }

        if (state.espacios.isNotEmpty()) {
            item(key = "espacios-header", span = { GridItemSpan(maxLineSpan) }) {
                EncabezadoEspacios()
            }
            // Keys carry an "esp-" prefix so a space id can never match an institution id in the
            // same grid, since lazy grids reject duplicate keys. Spaces span the full width even
            // when institutions sit in columns.
            items(state.espacios, key = { "esp-${it.id}" }, span = { GridItemSpan(maxLineSpan) }) { espacio ->
                EspacioItem(espacio, state, onDejarDeCompartir)
            }
        }
    }
}

/**
 * Inicio del alumno: su curso arriba y, debajo, el listado de asignaturas.
 */
@Composable
private fun InicioAlumno(state: XqDashboardState, viewModel: MainScreenViewModel) {
    val curso = CursoDestinoOption(
        institution = state.activeInstitucion,
        shift = state.activeTurno,
        year = state.activeDivision,
        division = state.alumnoDivisionSeccion,
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "curso") {
            EncabezadoCurso("TU CURSO", curso.divisionLabel, "Turno ${state.activeTurno} · ${institucionCorta(state, state.activeInstitucion)}")
        }
        if (state.asignaturas.isEmpty()) {
            item(key = "vacio") { EtiquetaVacioAsignaturas() }
        } else {
            item(key = "indicacion") { IndicacionAsignaturas() }
        }
        // Each subject is its own key, so two equal entries in the list would make duplicate keys.
        items(state.asignaturas, key = { it }) { asignatura ->
            AsignaturaItem(asignatura, state, viewModel)
        }
    }
}
