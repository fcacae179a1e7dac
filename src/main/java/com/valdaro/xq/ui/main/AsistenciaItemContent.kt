/*
 * Draws one student attendance row for a lazy list. invoke takes the record at index i and derives
 * a status label from its attendance percentage. It then lays out the order number (looked up by
 * record id in numeros), the name, an optional DNI column and the percentage. The status label
 * comes last.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

class AsistenciaItemContent(
    private val items: List<AlumnoRecord>,
    private val numeros: Map<String, Int>,
    private val state: XqDashboardState,
) {
    // Renders a single row when the LazyColumn requests index i
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Direct indexing, so i must lie within items' bounds or this throws.
        val record = items[i]
        // The 80 threshold is inclusive: asisTot 80 gives "Regular", 79 gives "Observación". The
        // same test picks the label color below.
        val estado = if (record.asisTot >= 80) "Regular" else "Observación"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 0.5.dp,
                    color = Nandu200,
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Yields null when record.id is not a key of numeros, and that null is passed on
            // unchanged.
            NumeroDeOrden(numeros[record.id])
            Text(
                text = record.nombre,
                modifier = Modifier.weight(1f),
                color = Nandu950,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // The DNI column appears only when the dashboard's column config enables it. Its fixed
            // width, like those after it, keeps the columns aligned while the name takes the
            // remaining space through weight.
            if (state.columnConfig.dni) {
                Text(
                    text = record.dni,
                    modifier = Modifier.width(85.dp),
                    color = Nandu700,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                text = "${record.asisTot}%",
                modifier = Modifier.width(65.dp),
                color = Nandu950,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // Below 80 the label uses a fixed ARGB color instead of Nandu700.
            Text(
                text = estado,
                modifier = Modifier.width(80.dp),
                color = if (record.asisTot >= 80) Nandu700 else Color(0xFFB91C1C),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
