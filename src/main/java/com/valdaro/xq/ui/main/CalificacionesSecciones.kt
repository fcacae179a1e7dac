// Grades and attendance views moved from MainScreen.kt.
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu900
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.valdaro.xq.R
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.key
import com.valdaro.xq.data.ShareMode
import androidx.compose.material3.OutlinedButton
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu700
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.valdaro.xq.ui.theme.Nandu200
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.border
import com.valdaro.xq.ui.theme.Nandu500
import com.valdaro.xq.ui.theme.Nandu400
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.SaverScope
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.PedidoFirma

/*
 * Shows a student grades table with optional editing, gated by puedeEditar. Two saved state values
 * decide which dialog is open: a flag for the grading configuration dialog and a (espacioId, id)
 * key for the final-grade dialog. Table clicks set that state, and recomposition then shows the
 * matching dialog, which hands the edit to the suspend save callbacks.
 */

@Composable
fun CalificacionesSectionView(
    alumnos: List<AlumnoRecord>,
    numeros: Map<String, Int>,
    config: ColumnVisibilityConfig,
    configuracionNotas: ConfiguracionNotas,
    evaluativos: List<EvaluativoResumen>,
    puedeEditar: Boolean,
    onAbrirEvaluativo: (EvaluativoResumen) -> Unit,
    onGuardarConfiguracion: suspend (ConfiguracionNotas, ConfiguracionNotas) -> Boolean,
    onGuardarNotaFinal: suspend (AlumnoRecord, String) -> Boolean,
) {
    // rememberSaveable keeps whether the configuration dialog is open across recomposition and
    // saved-state restore.
    var mostrarConfig by rememberSaveable { mutableStateOf(false) }
    // Alumno cuya nota final se está editando, identificado como (espacioId, id).
    var alumnoNotaFinal by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }

    // The flag alone is not enough: if puedeEditar turns false, the dialog disappears even while
    // mostrarConfig stays true.
    if (puedeEditar && mostrarConfig) {
        ConfiguracionNotasDialog(
            configuracionNotas,
            evaluativos,
            { mostrarConfig = false },
            onGuardarConfiguracion,
        )
    }

    if (puedeEditar) {
        // The student is looked up again on each composition, so the dialog uses current data. If
        // no student in alumnos matches the key, no dialog is shown, and alumnoNotaFinal is not
        // cleared.
        alumnos.firstOrNull { (it.espacioId.orEmpty() to it.id) == alumnoNotaFinal }?.let { alumno ->
            NotaFinalDialog(
                alumno,
                configuracionNotas,
                { alumnoNotaFinal = null },
                { nota: String -> onGuardarNotaFinal(alumno, nota) },
            )
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (puedeEditar) {
            OutlinedButton(onClick = { mostrarConfig = true }) {
                Text("Configurar calificaciones")
            }
            // The hint appears only when there are students, and it changes once at least one
            // evaluativo exists.
            if (alumnos.isNotEmpty()) {
                Text(
                    if (evaluativos.isEmpty()) "Usá «Cargar notas» para registrar un evaluativo."
                    else "Tocá el título de un evaluativo o la nota final de un alumno para editar.",
                    modifier = Modifier.padding(bottom = 6.dp),
                    fontSize = 12.sp,
                    color = Nandu700,
                )
            }
        }
        // Read-only viewers get null handlers rather than no-op lambdas.
        val onEvaluativoClick: ((EvaluativoResumen) -> Unit)? = if (puedeEditar) onAbrirEvaluativo else null
        // Clicking a final grade only stores the student key; the dialog block above then picks it
        // up on the next composition.
        val onNotaFinalClick: ((AlumnoRecord) -> Unit)? = if (puedeEditar) {
            { alumno -> alumnoNotaFinal = alumno.espacioId.orEmpty() to alumno.id }
        } else {
            null
        }
        TablaCalificaciones(
            alumnos,
            numeros,
            config,
            configuracionNotas,
            evaluativos,
            onEvaluativoClick,
            onNotaFinalClick,
        )
    }
}

/*
 * Draws a grades table whose header row and student rows sit in one horizontally scrolled column,
 * so both move together and line up only because each header cell and its row cell use the same
 * fixed width and the same order. Optional columns (DNI, attendance, final grade) are switched by
 * the same ColumnVisibilityConfig flags in the header and in every row. Evaluation grades are read
 * per evaluativo id from each student's evaluaciones. Each closing-period column averages the
 * evaluations grouped under that closing. Taps go to two callbacks: one for an evaluation header,
 * one for a student's name.
 */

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
    onEditarNotaFinal: ((AlumnoRecord) -> Unit)?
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
            HeaderCell("Alumno", 210.dp, align = TextAlign.Start)

            if (config.dni) HeaderCell("DNI", 96.dp)
            if (config.asistencia) {
                HeaderCell("Asis.Mat", 72.dp, bgColor = Nandu600)
                HeaderCell("Asis.Tot", 72.dp, bgColor = Nandu600)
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
                HeaderCell("Cierre · ${cierre.periodo}", ANCHO_EVALUATIVO, bgColor = Nandu600)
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
            contentPadding = PaddingValues(bottom = EspacioBotonFlotante)
        ) {
            filasTablaCalificaciones(alumnos, numeros, evaluativos, config, cierresPorPeriodo, configuracionNotas, onEditarNotaFinal)
        }
    }
}

/*
 * Builds the rows of the grade table and the cells they share. An extension on LazyListScope emits
 * one TablaCalificacionesItemContent row per student, then an optional course-average row. That row uses spacers to skip
 * the order-number column and any visible DNI and attendance columns, so its averages sit under
 * the evaluation columns. NotaEnTabla draws a single grade cell, and NumeroDeOrden draws the order
 * number.
 */

// Contenido del LazyColumn de TablaCalificaciones: una fila por alumno y, si hay
// evaluativos y alumnos, una fila final con el promedio del curso.
private fun LazyListScope.filasTablaCalificaciones(
    alumnos: List<AlumnoRecord>,
    numeros: Map<String, Int>,
    resumenes: List<EvaluativoResumen>,
    columnas: ColumnVisibilityConfig,
    cierres: List<List<String>>,
    configuracion: ConfiguracionNotas,
    onAlumnoClick: ((AlumnoRecord) -> Unit)?,
) {
    // Joins espacioId (empty when null) and id, so the same id in two spaces still gets distinct
    // keys. A null espacioId with id "7" gives "/7". Two students with the same pair would make
    // LazyColumn throw on the duplicate key.
    val fila = TablaCalificacionesItemContent(alumnos, numeros, columnas, resumenes, cierres, configuracion, onAlumnoClick)
    items(alumnos.size, key = { "${alumnos[it].espacioId ?: ""}/${alumnos[it].id}" }) { indice ->
        fila(this, indice)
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
internal fun NotaEnTabla(nota: Double?, configuracionNotas: ConfiguracionNotas, background: Color = Color.Transparent) {
    // Computed once and reused for both the colour and the accessibility state.
    val desaprobada = configuracionNotas.esDesaprobada(nota)
    DataCell(
        text      = nota?.let(::formatearNota) ?: "—",
        width     = ANCHO_EVALUATIVO,
        bgColor   = background,
        textColor = if (desaprobada) ColorNotaDesaprobada else Nandu950,
        modifier = if (desaprobada) {
            Modifier.semantics {
                // Solo para accesibilidad: no se muestra en pantalla y el
                // semantics { } sin mergeDescendants no absorbe la semántica de hijos.
                stateDescription = "Desaprobada"
            }
        } else Modifier,
    )
}

/*
 * Renders the attendance section of a course dashboard as one lazily scrolled list: a calendar
 * card, a spreadsheet card, a table header and one row per student. Every button only calls the
 * callback it is given, so this composable never changes the dashboard state itself. Its only
 * local state is the text of the code and percentage fields, which is read when the import button is
 * pressed. The header and the student rows use the same fixed column widths, and both show the DNI
 * column only when state.columnConfig.dni is set, so the columns stay lined up.
 */

// ───────────────────────────────────────────────────────────────
// AsistenciaSectionView (Dashboard de curso)
// ───────────────────────────────────────────────────────────────

@Composable
internal fun AsistenciaSectionView(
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
    // Not keyed, so the percentage text keeps the user's edit across recompositions and saved-state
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
                        // The code is trimmed before it is sent. The percentage falls back to 92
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
                        // The 0.65/0.35 weights give the code field most of the row and leave a
                        // narrow field for the percentage.
                        OutlinedTextField(value = anioForm, onValueChange = { anioForm = it },
                            modifier = Modifier.weight(0.65f), label = { Text("Código", fontSize = 12.sp) }, singleLine = true)
                        OutlinedTextField(value = hourForm, onValueChange = { hourForm = it },
                            modifier = Modifier.weight(0.35f), label = { Text("% asist.", fontSize = 12.sp) }, singleLine = true)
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
        // rejects duplicate keys.
        items(
            state.alumnos.size,
            key = AsistenciaItemKey({ (it as AlumnoRecord).id }, state.alumnos),
            contentType = AsistenciaItemContentType(AsistenciaNullContentType, state.alumnos),
        ) { i -> AsistenciaItemContent(state.alumnos, numeros, state)(this, i) }
    }
}
