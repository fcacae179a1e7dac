/*
 * Draws a grades table whose header row and student rows sit in one horizontally scrolled column,
 * so both move together and line up only because each header cell and its row cell use the same
 * fixed width and the same order. Optional columns (DNI, attendance, final grade) are switched by
 * the same ColumnVisibilityConfig flags in the header and in every row. Evaluation grades are read
 * per student name from each evaluativo's notas map. Each closing-period column averages the
 * evaluations grouped under that closing. Taps go to two callbacks: one for an evaluation header,
 * one for a student's name.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu900

/**
 * Shared by the header and the rows so the number column stays aligned.
 */
private val ANCHO_NUMERO = 40.dp
/**
 * Used for every evaluation, closing and final-grade column in both the header and the rows, so
 * these columns line up.
 */
private val ANCHO_EVALUATIVO = 88.dp

// Grades table: a header row with one column per evaluation and per closing period,
// followed by one row per student.
@Composable
private fun TablaCalificaciones(
    alumnos: List<AlumnoRecord>,
    numeros: Map<String, Int>,
    config: ColumnVisibilityConfig,
    configuracionNotas: ConfiguracionNotas,
    evaluativos: List<EvaluativoResumen>,
    onAbrirEvaluativo: ((EvaluativoResumen) -> Unit)?,
    onEditarNotaFinal: (AlumnoRecord) -> Unit
) {
    val horizontal = rememberScrollState()
    val cierres = configuracionNotas.cierres
    // Recomputed only when the closings or evaluations change, not on every recomposition; the
    // result is index-aligned with configuracionNotas.cierres, which the row loop relies on when
    // it reads cierresPorPeriodo[indiceCierre].
    val cierresPorPeriodo = remember(cierres, evaluativos) {
        configuracionNotas.cierres.map { cierre -> evaluativosDelCierre(cierre, evaluativos) }
    }

    // The scroll sits on the outer Column, not on each row, so the header and every student row
    // shift by the same horizontal offset.
    Column(modifier = Modifier.fillMaxSize().horizontalScroll(horizontal)) {
        Row(
            modifier = Modifier.background(Nandu900).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderCell("N°", ANCHO_NUMERO)
            // Must stay equal to the 210.dp name cell in each row, or the columns drift apart.
            HeaderCell("Alumno", 210.dp, textAlign = TextAlign.Start)

            if (config.dni) HeaderCell("DNI", 96.dp)
            if (config.asistencia) {
                HeaderCell("Asis.Mat", 72.dp, color = Nandu600)
                HeaderCell("Asis.Tot", 72.dp, color = Nandu600)
            }
            // Header order here (evaluations, then closings, then final grade) must match the
            // order of cells in each row below.
            evaluativos.forEach { evaluativo ->
                Column(
                    modifier = Modifier
                        .width(ANCHO_EVALUATIVO)
                        .then(
                            if (onAbrirEvaluativo != null) {
                                // The header becomes tappable only when a callback is given; the
                                // underline on the title marks the same condition.
                                Modifier.clickable(onClickLabel = "Editar evaluativo") {
                                    onAbrirEvaluativo(evaluativo)
                                }
                            } else {
                                Modifier
                            }
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        evaluativo.titulo,
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = if (onAbrirEvaluativo != null) TextDecoration.Underline else null,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(fechaEvaluativoTexto(evaluativo.fecha, true), color = Nandu200, fontSize = 10.sp)
                    Text(
                        evaluativo.periodo,
                        color = Nandu200,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // One header per closing, in the same order the row loop walks
            // configuracionNotas.cierres.
            configuracionNotas.cierres.forEach { cierre ->
                HeaderCell("Cierre · ${cierre.periodo}", ANCHO_EVALUATIVO, color = Nandu600)
            }
            if (config.definitiva) HeaderCell("Nota final", ANCHO_EVALUATIVO)
        }

        // With no students the card is shown under the header, and the LazyColumn below still
        // renders, with no items.
        if (alumnos.isEmpty()) {
            Card(
                modifier = Modifier.padding(top = 12.dp).width(340.dp),
                colors = CardDefaults.cardColors(containerColor = Nandu50)
            ) {
                Text(
                    "Todavía no hay alumnos. Usa “Agregar alumno” y la tabla quedará guardada localmente.",
                    modifier = Modifier.padding(14.dp),
                    color = Nandu900
                )
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = espacioBotonFlotante)
        ) {
            // The key joins id, evaluaciones and configuracion, so a change to any of them yields
            // a new key and a fresh row rather than a reused one; LazyColumn requires these keys
            // to be unique across the list.
            itemsIndexed(alumnos, key = { _, item -> "${item.id}-${item.evaluaciones}-${item.configuracion}" }) { indice, alumno ->
                Row(
                    modifier = Modifier.background(if (indice % 2 == 0) Nandu50 else Color.White).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A student whose id is missing from numeros gets an empty number cell instead
                    // of a null.
                    LightCell(numeros[alumno.id]?.toString().orEmpty(), ANCHO_NUMERO, align = TextAlign.Center, maxLines = 3)
                    // Tapping the name, not a grade cell, is what reports this student through
                    // onEditarNotaFinal.
                    LightCell(
                        alumno.nombre,
                        210.dp,
                        bold = true,
                        onClick = { onEditarNotaFinal(alumno) },
                        maxLines = 3,
                        textAlign = TextAlign.Start
                    )

                    if (config.dni) LightCell(alumno.dni, 96.dp, align = TextAlign.Center)
                    if (config.asistencia) {
                        // Attendance cells show fixed placeholder text; no attendance value is
                        // read from the record.
                        LightCell("--%", 72.dp, color = Nandu600, align = TextAlign.Center)
                        LightCell("--%", 72.dp, color = Nandu600, align = TextAlign.Center)
                    }
                    // Grades are looked up by student name, not id; a name absent from the map
                    // passes null to both the displayed value and the pass check.
                    evaluativos.forEach { evaluativo ->
                        ScrollableGradeCell(
                            valor = evaluativo.notas[alumno.nombre].notaParaPromedio(),
                            aprobado = configuracionNotas.aprueba(evaluativo.notas[alumno.nombre]),
                            width = ANCHO_EVALUATIVO,
                            celdaId = typeCellId("eval", isCierre = false, periodo = evaluativo.periodo, alumnoId = alumno.id)
                        )
                    }
                    // Nulls for missing grades are kept in the list passed here, while the final
                    // grade drops them with mapNotNull; anualTopPercentile is true only for the
                    // closing whose id is TIPO_CIERRE_ANUAL_AUTOMATICA.
                    configuracionNotas.cierres.forEachIndexed { indiceCierre, cierre ->
                        val nota = promediarNotas(
                            cierresPorPeriodo[indiceCierre].map { it.notas[alumno.nombre] },
                            configuracionNotas,
                            anualTopPercentile = cierre.id == TIPO_CIERRE_ANUAL_AUTOMATICA
                        )
                        // A missing average counts as not passed; otherwise it passes when it is
                        // at least notaMinimaAprobada, so with a minimum of 11 a grade of 11
                        // passes and 10.9 does not.
                        ScrollableGradeCell(
                            valor = nota.notaParaPromedio(),
                            aprobado = nota != null && nota >= configuracionNotas.notaMinimaAprobada,
                            width = ANCHO_EVALUATIVO,
                            celdaId = typeCellId("cierre", isCierre = true, periodo = cierre.periodo, alumnoId = alumno.id)
                        )
                    }
                    // Same flag as the "Nota final" header, so the final-grade cell appears only
                    // when that header does.
                    if (config.definitiva) {
                        // Averages every evaluation grade this student has, across all periods,
                        // skipping evaluations with no grade for the name.
                        val notas = evaluativos.mapNotNull { it.notas[alumno.nombre] }
                        val definitiva = promediarNotas(notas, configuracionNotas)
                        ScrollableGradeCell(definitiva, aprobado = definitiva != null && definitiva >= configuracionNotas.notaMinimaAprobada, ANCHO_EVALUATIVO, typeCellId("definitiva", true, "", alumno.id))
                    }
                }
            }
        }
    }
}
