/*
 * Builds the rows of the grade table and the cells they share. An extension on LazyListScope emits
 * one FilaAlumno per student, then an optional course-average row. That row uses spacers to skip
 * the order-number column and any visible DNI and attendance columns, so its averages sit under
 * the evaluation columns. NotaEnTabla draws a single grade cell, and NumeroDeOrden draws the order
 * number.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Fixed width of every grade cell drawn by NotaEnTabla, including each average in the course row.
 */
private val ANCHO_EVALUATIVO = 88.dp

/**
 * Shared by NumeroDeOrden and the leading spacer of the average row, so the label in that row
 * starts where the student rows start after their number.
 */
private val ANCHO_NUMERO = 40.dp

// Contenido del LazyColumn de TablaCalificaciones: una fila por alumno y, si hay
// evaluativos y alumnos, una fila final con el promedio del curso.
private fun LazyListScope.filasTablaCalificaciones(
    alumnos: List<AlumnoRecord>,
    resumenes: List<EvaluativoResumen>,
    notasPorAlumno: Map<String, Map<String, Double?>>,
    columnas: ColumnVisibilityConfig,
    evaluativos: List<Evaluativo>,
    configuracion: ConfiguracionNotas,
    onAlumnoClick: (AlumnoRecord) -> Unit,
) {
    // Joins espacioId (empty when null) and id, so the same id in two spaces still gets distinct
    // keys. A null espacioId with id "7" gives "/7". Two students with the same pair would make
    // LazyColumn throw on the duplicate key.
    items(alumnos, key = { "${it.espacioId ?: ""}/${it.id}" }) { alumno ->
        FilaAlumno(
            alumno         = alumno,
            notas          = notasPorAlumno,
            columnas       = columnas,
            resumenes      = resumenes,
            evaluativos    = evaluativos,
            configuracion  = configuracion,
            onClick        = onAlumnoClick,
        )
    }
    // With no evaluations there are no columns to average, and with no students nothing sits above
    // the row, so it is skipped.
    if (resumenes.isNotEmpty() && alumnos.isNotEmpty()) {
        // Student keys always contain "/", so this fixed key never collides with them.
        item(key = "promedios") {
            Row(
                modifier          = Modifier.background(Nandu100).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(ANCHO_NUMERO))
                Text(
                    text       = "Promedio del curso",
                    modifier   = Modifier.width(210.dp).padding(horizontal = 8.dp),
                    color      = Nandu900,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // These spacers stand in for the DNI and attendance columns when shown, so their
                // widths must change together with those columns.
                if (columnas.dni) Spacer(Modifier.width(96.dp))
                if (columnas.asistencia) Spacer(Modifier.width(144.dp))
                // One cell per summary, in list order; a null average shows "—".
                resumenes.forEach { resumen ->
                    NotaEnTabla(resumen.promedio, configuracion)
                }
            }
        }
    }
}

@Composable
private fun NotaEnTabla(nota: Double?, configuracion: ConfiguracionNotas, fondo: Color = Color.Transparent) {
    // Computed once and reused for both the colour and the accessibility state.
    val desaprobada = esDesaprobada(configuracion, nota)
    DataCell(
        text     = nota?.formatearNota() ?: "—",
        width    = ANCHO_EVALUATIVO,
        bg       = fondo,
        color    = if (desaprobada) colorNotaDesaprobada else Nandu950,
        modifier = if (desaprobada) {
            Modifier.semantics {
                // Solo para accesibilidad: no se muestra en pantalla y el
                // semantics { } sin mergeDescendants no absorbe la semántica de hijos.
                stateDescription = "Desaprobada"
            }
        } else Modifier,
    )
}

@Composable
fun NumeroDeOrden(numero: Int?, modifier: Modifier = Modifier) {
    // A null number shows "—", centred in the same fixed width.
    Text(
        text       = numero?.toString() ?: "—",
        modifier   = modifier.width(ANCHO_NUMERO),
        color      = Nandu700,
        fontSize   = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign  = TextAlign.Center,
    )
}
