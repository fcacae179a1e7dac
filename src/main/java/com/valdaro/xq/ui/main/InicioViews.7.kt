package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

// Panel de herramientas del curso para la división y la materia seleccionadas.
@Composable
fun CursoSectionView(
    state: XqDashboardState,
    model: MainScreenViewModel
) {
    // Validamos que tenga un curso seleccionado
    val noHayCursoSeleccionado = state.activeDivision.equals("Sin grado/curso seleccionado", ignoreCase = true) ||
            state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true)

    // The check is case-insensitive against the placeholder labels. Missing either the division or
    // the subject shows the empty state and returns before any tools are built.
    if (noHayCursoSeleccionado) {
        EstadoVacio(
            Iconos.grado,
            "Elegí un curso",
            "Desde Inicio, tocá la institución, la materia, el turno y el grado/curso."
        )
        return
    }

    // Calculamos el promedio de asistencia para la tarjeta
    val promedioAsistencia = state.alumnos.takeIf { it.isNotEmpty() }?.let { lista ->
        val promedio = lista.map { it.asisTot }.average()
        // Math.round on a Double gives a Long, and halves round up, so an average of 87.5 shows as
        // 88. An empty roster yields null rather than the NaN that average() returns for an empty
        // list.
        Math.round(promedio).toInt()
    }
    // With no students, the null average falls back to a call-to-action label instead of a
    // percentage.
    val descAsistencia = promedioAsistencia?.let { "Promedio $it%" } ?: "Tomar y consultar"

    // The insertion order is the grid order, filled left to right, two per row.
    val herramientas = buildList {
        // Read-only users never get the students card, which shifts every later card one slot.
        if (!state.isAlumnoReadOnly) {
            add(HerramientaCurso("Alumnos", plural(state.alumnos.size, "alumno", "alumnos"), Iconos.alumnos) { model.selectSection(DashboardSection.ALUMNOS) })
        }
        add(HerramientaCurso("Asistencia", descAsistencia, Iconos.asistencia) { model.selectSection(DashboardSection.ASISTENCIA) })
        add(HerramientaCurso("Calificaciones", "Evaluativos y notas", Iconos.calificaciones) { model.selectSection(DashboardSection.CALIFICACIONES) })
        // This is an exact, case-sensitive match, unlike the placeholder checks above.
        if (state.userRole == "docente") {
            add(HerramientaCurso("Opción múltiple", "Evaluativos del plan docente", Iconos.calificaciones) { model.selectSection(DashboardSection.EVALUATIVOS_MULTIPLE) })
        }
        add(HerramientaCurso("Pizarra", "Avisos para todo el curso", Iconos.pizarra) { model.abrirPizarraDelCurso() })
        add(HerramientaCurso("Calendario", "Fechas y entregas", Iconos.calendario) { model.abrirCalendarioDelCurso() })
        // The tab is reset to 0 before switching, so Documents always opens on the first tab.
        add(HerramientaCurso("Documentos", "Material y trabajos prácticos", Iconos.documentos) { model.setDocumentosTab(0); model.selectSection(DashboardSection.DOCUMENTOS) })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        herramientas.chunked(2).forEach { filaHerramientas ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                filaHerramientas.forEach { herramienta ->
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
                            .clickable(role = Role.Button, onClick = herramienta.abrir),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.Top
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(Nandu50),
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon is decorative because the title text below names the
                                // tool.
                                Icon(herramienta.icono, contentDescription = null, modifier = Modifier.size(22.dp), tint = Nandu700)
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = herramienta.titulo,
                                color = Nandu950,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp
                            )
                            Text(
                                text = herramienta.descripcion,
                                color = Nandu700,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // An odd number of tools, such as 7, leaves a last row with one card. This
                // weighted spacer keeps that card at half width instead of stretching across the
                // row.
                if (filaHerramientas.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
