/*
 * Draws one row of the grades table for the student at a given position in a lazy list. The class
 * is built once with the rows, their display numbers and the column choices. The list then calls
 * invoke once per index, so every row gets the same set of columns. Cells run left to right:
 * number, name, optional DNI and attendance, one grade per evaluation, one per closing group, then
 * the optional final grade. That last cell may show a manual value and is tappable only when an
 * edit callback exists.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * numeros maps a record id to its row number, and each inner list of cierresConEvaluativos is what
 * promedioCierre averages for one closing column. A null onEditarNotaFinal leaves the final-grade
 * cell read-only.
 */
internal class TablaCalificacionesItemContent(
    private val items: List<AlumnoRecord>,
    private val numeros: Map<String, Int>,
    private val config: ColumnVisibilityConfig,
    private val evaluativos: List<EvaluativoResumen>,
    private val cierresConEvaluativos: List<List<String>>,
    private val configuracionNotas: ConfiguracionNotas,
    private val onEditarNotaFinal: ((AlumnoRecord) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the list lookup throws.
        val record = items[index]
        Row(
            modifier = Modifier
                .border(0.5.dp, Nandu200)
                .padding(horizontal = 0.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A record with no entry in numeros shows an em dash instead of a number.
            DataCell(numeros[record.id]?.toString() ?: "—", width = ANCHO_NUMERO)
            Text(
                text = record.nombre,
                modifier = Modifier
                    .width(210.dp)
                    .padding(horizontal = 8.dp),
                color = Nandu950,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (config.dni) {
                DniCell(record.dni, 96.dp)
            }
            if (config.asistencia) {
                // Attendance takes two cells, and only asisTot gets a percent sign, so 85 shows as
                // 85%.
                DataCell(record.asisMat, 72.dp, Nandu100)
                DataCell("${record.asisTot}%", 72.dp, Nandu100)
            }
            // Cells follow the order of evaluativos, and a record without that evaluation id
            // passes a null grade.
            evaluativos.forEach { evaluativo ->
                NotaEnTabla(
                    nota = record.evaluaciones[evaluativo.id]?.nota,
                    configuracionNotas = configuracionNotas,
                    background = Nandu50,
                )
            }
            // One cell per closing group, on the same Nandu100 background as attendance rather
            // than Nandu50.
            cierresConEvaluativos.forEach { evaluaciones ->
                NotaEnTabla(
                    nota = promedioCierre(record, evaluaciones),
                    configuracionNotas = configuracionNotas,
                    background = Nandu100,
                )
            }
            if (config.definitiva) {
                // When notaFinalManual yields a value, it overrides the computed average for both
                // the text and the failing colour, though the average is still computed.
                val manual = notaFinalManual(record.definitiva)
                val definitiva = promedioFinal(record, configuracionNotas)
                // The manual text is parsed so esDesaprobada judges it on the same footing as a
                // computed number.
                val definitivaParaColor = if (manual != null) parsearNota(manual) else definitiva
                val definitivaDesaprobada = configuracionNotas.esDesaprobada(definitivaParaColor)
                Column(
                    modifier = Modifier
                        .width(ANCHO_EVALUATIVO)
                        .heightIn(min = 44.dp)
                        .then(if (onEditarNotaFinal != null) Modifier.clickable(onClickLabel = "Editar nota final") {
                            onEditarNotaFinal(
                                record,
                            )
                        } else Modifier)
                        .then(
                            if (definitivaDesaprobada) {
                                Modifier.semantics(mergeDescendants = false) {}
                            } else {
                                Modifier
                            },
                        )
                        .padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The text falls back from the manual value to the formatted average, then to
                    // an em dash when both are null.
                    Text(
                        text = manual ?: definitiva?.let(::formatearNota) ?: "—",
                        color = if (definitivaDesaprobada) ColorNotaDesaprobada else Nandu950,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textDecoration = if (onEditarNotaFinal != null) TextDecoration.Underline else null,
                    )
                    // The small Manual label marks that the figure came from notaFinalManual
                    // rather than from promedioFinal.
                    if (manual != null) {
                        Text(
                            text = "Manual",
                            color = Nandu700,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
    }
}
