/*
 * Renders the attendance section of a course dashboard as one lazily scrolled list: a calendar
 * card, a spreadsheet card, a table header and one row per student. Every button only calls the
 * callback it is given, so this composable never changes the dashboard state itself. Its only
 * local state is the text of the year and hours fields, which is read when the import button is
 * pressed. The header and the student rows use the same fixed column widths, and both show the DNI
 * column only when state.columnConfig.dni is set, so the columns stay lined up.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu500
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Shared width of the row-number column, used by the header cell and by every student row so they
 * line up.
 */
private val ANCHO_NUMERO = 40.dp

// ───────────────────────────────────────────────────────────────
// AsistenciaSectionView (Dashboard de curso)
// ───────────────────────────────────────────────────────────────

@Composable
private fun AsistenciaSectionView(
    state: XqDashboardState,
    numeros: Map<String, Int>,
    selectedDateDisplay: String,
    isTodaySelected: Boolean,
    onOpenCalendar: () -> Unit,
    onStartTakeAttendance: () -> Unit,
    onDownloadOfficialSheet: () -> Unit,
    onImportOfficialSheet: (String, Int) -> Unit
) {
    // Keyed on downloadedCourseToken, so the field is reset to the new token, or to empty when it
    // is null, each time the token changes. Between changes the user's edits are kept, and they
    // also survive configuration changes.
    var anioForm by rememberSaveable(state.downloadedCourseToken) {
        mutableStateOf(state.downloadedCourseToken ?: "")
    }
    // Not keyed, so the hours text keeps the user's edit across recompositions and saved-state
    // restores, and starts as "92".
    var hourForm by rememberSaveable { mutableStateOf("92") }

    // The bottom content padding keeps the last student row from sitting flush against the edge of
    // the list.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {

        item {
            // Stronger border and tinted background mark this card as the primary action area.
            Card(
                modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth()
                    .border(1.5.dp, Nandu500, RoundedCornerShape(12.dp)),
                colors = CardDefaults.cardColors(containerColor = Nandu100)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Calendario - Asistencia", color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(4.dp))
                    // The button shows the already formatted date string passed in, and pressing
                    // it only asks the caller to open a calendar.
                    Button(onClick = onOpenCalendar, modifier = Modifier.fillMaxWidth().height(44.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Nandu700)) {
                        Text("Fecha: $selectedDateDisplay", fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = onStartTakeAttendance, modifier = Modifier.fillMaxWidth().height(50.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Nandu600)) {
                        Text("▶ INICIAR TOMA DE ASISTENCIA", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
        }

        item {
            Card(
                modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth()
                    .border(1.dp, Nandu200, RoundedCornerShape(10.dp)),
                colors = CardDefaults.cardColors(containerColor = Nandu50)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Planilla de Asistencia (.xlsx)", color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Equal weights split the row evenly between the download and import
                        // buttons.
                        Button(onClick = onDownloadOfficialSheet, modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Nandu700)) {
                            Text("Descargar planilla oficial")
                        }
                        // The year is trimmed before it is sent. The hours value falls back to 92
                        // whenever toIntOrNull fails: "80" sends 80, while "", "9a" and " 80"
                        // (leading space) all send 92. Negative numbers such as "-5" pass through
                        // unchanged.
                        Button(onClick = { onImportOfficialSheet(anioForm.trim(), hourForm.toIntOrNull() ?: 92) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Nandu600)) {
                            Text("Recibir planilla")
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The 0.65/0.35 weights give the year field most of the row and leave a
                        // narrow field for hours.
                        OutlinedTextField(value = anioForm, onValueChange = { anioForm = it },
                            modifier = Modifier.weight(0.65f), label = { Text("Año", fontSize = 12.sp) }, singleLine = true)
                        OutlinedTextField(value = hourForm, onValueChange = { hourForm = it },
                            modifier = Modifier.weight(0.35f), label = { Text("Horas", fontSize = 12.sp) }, singleLine = true)
                    }
                }
            }
        }

        // Header cells use the same widths as the student rows below: ANCHO_NUMERO, a weight of 1
        // for the name, 85, 65 and 80 dp.
        item {
            Row(modifier = Modifier.fillMaxWidth().background(Nandu900)
                .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween) {
                Text("N°", modifier = Modifier.width(ANCHO_NUMERO), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("Alumno", modifier = Modifier.weight(1f), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // This condition must match the one in the student row, or the later columns would
                // shift against the header.
                if (state.columnConfig.dni) Text("DNI", modifier = Modifier.width(85.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("Asis.Tot", modifier = Modifier.width(65.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("Condición", modifier = Modifier.width(80.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // An empty list adds only this placeholder, because items() then emits no rows.
        if (state.alumnos.isEmpty()) {
            item { Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { Text("Sin alumnos registrados.", color = Nandu600) } }
        }
        // Rows are keyed by alumno.id, so ids must be unique within the list, since LazyColumn
        // rejects duplicate keys. The displayed row number is looked up in numeros by the same id
        // and defaults to 1 when it is missing, so several unmapped students would all show 1.
        items(
            items = state.alumnos,
            key = { al -> al.id }
        ) { alumno ->
            val numFila = numeros[alumno.id] ?: 1
            // Phantom students get a tinted background so they stand out from real rows.
            val rowBg = if (alumno.isPhantom) Nandu50 else Color.White
            Row(
                modifier = Modifier.fillMaxWidth().background(rowBg).border(0.5.dp, Nandu200)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
            ) {
                Text("$numFila", modifier = Modifier.width(ANCHO_NUMERO), color = Nandu700, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // The name is limited to one ellipsized line so a long name cannot push the
                // fixed-width columns out of place.
                Text(alumno.nombre_completo, modifier = Modifier.weight(1f), color = Nandu950, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // This DNI cell appears under the same condition as the header cell.
                if (state.columnConfig.dni) Text(alumno.dni, modifier = Modifier.width(85.dp), color = Nandu950, fontSize = 10.sp)
                Text(alumno.totalAsistencias.toString(), modifier = Modifier.width(65.dp), color = Nandu950, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The condition text is colored by the student's own condicionColor rather than a
                // fixed theme color.
                Text(alumno.condicion, modifier = Modifier.width(80.dp), color = alumno.condicionColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
