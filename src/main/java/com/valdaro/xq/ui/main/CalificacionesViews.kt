/*
 * Two Compose views for one graded evaluation: a dialog that gathers its title, date and period,
 * and a full-screen form for typing one grade per student. The dialog seeds its own editable state
 * from `inicial`, validates the trimmed title and the cleaned period on confirm, and passes them
 * to `onConfirm`. The screen keeps each student's typed text by student id. On every recomposition
 * it re-derives the parsed grades, the invalid count, the progress and whether anything changed.
 * It calls `onGuardar` only when no entry is invalid and at least one grade exists. Both views
 * report only through their callbacks and store nothing themselves.
 */
package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Red shared by failing grades, invalid entries, the summary when entries are invalid, footer
 * errors and the delete action.
 */
val ColorNotaDesaprobada = Color(0xFFB91C1C)

/**
 * The opt-ins are required by the experimental Material3 date picker APIs and by `FlowRow`. A null
 * `inicial` means the dialog creates a new evaluation. The title reads "Nuevo evaluativo" whenever
 * `inicial?.id` is null, but the button reads "Cargar notas" only when `inicial` itself is null.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DatosEvaluativoDialog(
    inicial: EdicionEvaluativo?,
    contexto: String,
    periodosSugeridos: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (titulo: String, fecha: String, periodo: String) -> Unit
) {
    // Remembered once, so the "(hoy)" label and the picker's upper limit keep the date from the
    // dialog's first composition, even if it stays open past midnight.
    val fechaHoy = remember { fechaHoyClave() }
    // These `remember` calls have no keys, so `inicial` seeds the fields only on first
    // composition; a later change to `inicial` does not reset what the user typed.
    var titulo by remember { mutableStateOf(inicial?.titulo ?: "") }
    var fecha by remember { mutableStateOf(inicial?.fecha ?: fechaHoy) }
    var periodo by remember { mutableStateOf(inicial?.periodo ?: "") }
    var mostrarFecha by remember { mutableStateOf(false) }
    // A null message means no error. Each field's message is cleared on that field's next edit.
    var errorTitulo by remember { mutableStateOf<String?>(null) }
    var errorPeriodo by remember { mutableStateOf<String?>(null) }

    // The picker is a second dialog composed on top of the AlertDialog while `mostrarFecha` is
    // true.
    if (mostrarFecha) {
        // Solo se pueden elegir fechas hasta hoy; arranca en la fecha actual del evaluativo.
        val limiteUtc = remember { utcDesdeClave(fechaHoy) ?: System.currentTimeMillis() }
        // If `utcDesdeClave` cannot convert the current key, this is null and the picker opens
        // with no date selected.
        val inicioUtc = utcDesdeClave(fecha)
        // Only an upper bound is enforced: any day at or before today's UTC millis is selectable,
        // with no earliest date.
        val selector = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) =
                utcTimeMillis <= limiteUtc
        }
        // Remembered inside the `if`, so the state is dropped when the picker closes; reopening
        // starts again from the current `fecha`.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = inicioUtc, selectableDates = selector)
        // On Aceptar, `fecha` changes only if a day is selected, and the picker closes either way.
        // Cancel or dismissing leaves `fecha` as it was.
        DatePickerDialog(
            onDismissRequest = { mostrarFecha = false },
            confirmButton = {
                Button(
                    onClick = {
                        pickerState.selectedDateMillis?.let { fecha = claveDesdeUtc(it) }
                        mostrarFecha = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
                ) { Text("Aceptar") }
            },
            dismissButton = { TextButton(onClick = { mostrarFecha = false }) { Text("Cancelar") } }
        ) { DatePicker(state = pickerState) }
    }

    // Dismissing calls `onDismiss` directly and discards the edits. The dialog never hides itself;
    // it stays up as long as the caller keeps composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (inicial?.id == null) "Nuevo evaluativo" else "Datos del evaluativo",
                color = Nandu950, fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Caption telling the user what the evaluation belongs to; the caller supplies it.
                Text(contexto, color = Nandu700, fontSize = 12.sp)
                // A new value longer than 80 characters is rejected whole rather than truncated.
                // For example, a paste that would reach 81 characters leaves the old text in
                // place. The error is cleared even when the edit is rejected.
                OutlinedTextField(
                    value = titulo,
                    onValueChange = {
                        if (it.length <= 80) titulo = it
                        errorTitulo = null
                    },
                    label = { Text("Título") },
                    placeholder = { Text("Ej. Evaluativo 1") },
                    supportingText = errorTitulo?.let { mensaje -> { Text(mensaje) } },
                    isError = errorTitulo != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    modifier = Modifier.fillMaxWidth()
                )
                // The date is picked, never typed, so `fecha` only changes through the picker's
                // confirm button.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Fecha", color = Nandu800, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Only opens the picker; the date changes when the picker's Aceptar is
                    // pressed.
                    OutlinedButton(onClick = { mostrarFecha = true }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Iconos.calendario, contentDescription = null, modifier = Modifier.size(18.dp), tint = Nandu700)
                        Spacer(Modifier.width(8.dp))
                        // Both values are date keys, so "(hoy)" is appended by plain string
                        // equality with the key taken when the dialog opened.
                        Text(
                            fechaEvaluativoTexto(fecha) + if (fecha == fechaHoy) " (hoy)" else "",
                            color = Nandu950, modifier = Modifier.weight(1f)
                        )
                        // Visual hint only; the whole button opens the picker.
                        Text("Cambiar", color = Nandu600, fontSize = 12.sp)
                    }
                }
                // The same whole-value rejection applies here, with a 40-character limit.
                OutlinedTextField(
                    value = periodo,
                    onValueChange = {
                        if (it.length <= 40) periodo = it
                        errorPeriodo = null
                    },
                    label = { Text("Período") },
                    placeholder = { Text("Ej. Primer trimestre") },
                    // Ayuda siempre visible; el error la reemplaza.
                    supportingText = {
                        Text(errorPeriodo ?: "Escribilo como lo usa tu escuela (trimestre, cuatrimestre u otro).")
                    },
                    isError = errorPeriodo != null,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                // Without earlier periods, the "Usados antes" block is left out entirely.
                if (periodosSugeridos.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Usados antes", color = Nandu800, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A chip shows as selected when the cleaned current text equals the
                            // suggestion, ignoring case; typing "primer trimestre" marks the
                            // "Primer trimestre" chip. Tapping a chip replaces the text with the
                            // suggestion's exact spelling.
                            periodosSugeridos.forEach { sugerido ->
                                FilterChip(
                                    selected = limpiarPeriodo(periodo).equals(sugerido, ignoreCase = true),
                                    onClick = {
                                        periodo = sugerido
                                        errorPeriodo = null
                                    },
                                    label = { Text(sugerido) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = Nandu100,
                                        selectedLabelColor = Nandu950
                                    )
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val tituloFinal = titulo.trim()
                    val periodoFinal = limpiarPeriodo(periodo)
                    if (tituloFinal.isEmpty()) errorTitulo = "Escribí el título del evaluativo."
                    if (periodoFinal.isEmpty()) errorPeriodo = "Escribí a qué período corresponde."
                    if (tituloFinal.isNotEmpty() && periodoFinal.isNotEmpty()) {
                        // Both checks run independently, so both error messages can appear after
                        // one tap. The callback receives the trimmed title, the cleaned period and
                        // the date key.
                        onConfirm(tituloFinal, fecha, periodoFinal)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
            ) { Text(if (inicial == null) "Cargar notas" else "Aplicar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

// -------------------------------------------------------------------------
// Carga de notas: una fila por alumno con su campo numérico.
// -------------------------------------------------------------------------

/**
 * Pantalla de carga de notas de un evaluativo. Un campo vacío deja al alumno
 * sin nota; una nota válida va de 1 a 10 con hasta dos decimales.
 */
@Composable
fun CargaNotasScreen(
    alumnos: List<AlumnoRecord>,
    edicion: EdicionEvaluativo,
    contexto: String,
    configuracion: ConfiguracionNotas,
    onEditarDatos: () -> Unit,
    onSalir: (descartar: Boolean) -> Unit,
    onGuardar: (notas: Map<String, Double?>, sinNota: Int) -> Unit,
    onEliminar: (() -> Unit)?
) {
    // Used to move to the next grade field on Next and to drop focus on Done and before saving.
    val focusManager = LocalFocusManager.current
    // Notas iniciales en texto, por alumno.
    val notasIniciales = remember(edicion.id, alumnos.map { it.id }) {
        // For an existing evaluation, each student's stored grade under `edicion.id` is formatted
        // as text. Students without one, and every student of a new evaluation (null id), start
        // with an empty string. This is recomputed when the evaluation id or the list of student
        // ids changes.
        alumnos.associate { alumno ->
            alumno.id to (edicion.id?.let { alumno.evaluaciones[it] }?.let { formatearNota(it.nota) } ?: "")
        }
    }
    // Keyed only on the evaluation id, so if the student list changes under the same evaluation,
    // the typed map is kept rather than reseeded. Students missing from it read as empty through
    // `orEmpty()`.
    var notas by remember(edicion.id) { mutableStateOf(notasIniciales) }
    // Turns on only after a failed save and stays on for this evaluation, so per-row range hints
    // keep showing until the entries are fixed.
    var mostrarRango by remember(edicion.id) { mutableStateOf(false) }
    // Footer message set by a rejected save and cleared by any grade edit.
    var mostrarError by remember(edicion.id) { mutableStateOf<String?>(null) }

    // Derived from the text on every recomposition, never stored. A null value means the field is
    // empty or does not parse.
    val parseadas = alumnos.associate { it.id to parsearNota(notas[it.id].orEmpty()) }
    // Blank text counts as "no grade", not as invalid. For example, "" is not counted, while a
    // non-blank entry that `parsearNota` rejects is.
    val invalidas = alumnos.count { notas[it.id].orEmpty().isNotBlank() && parseadas[it.id] == null }
    val conNota = parseadas.values.count { it != null }
    // True when any text differs from its initial value, or when a new evaluation already holds a
    // grade. Both exit paths, back and Salir, pass this value to `onSalir`.
    val huboCambios = alumnos.any { notas[it.id].orEmpty() != notasIniciales[it.id].orEmpty() } ||
        (edicion.id == null && conNota > 0)

    // Al salir se avisa si hubo cambios.
    BackHandler { onSalir(huboCambios) }

    // Pantalla propia (no modal): ocupa todo el ancho y arranca arriba.
    Surface(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding(), color = Color.White) {
        // The layout runs top to bottom: header, a scrolling list that takes the remaining height,
        // then the footer with error and actions.
        Column(modifier = Modifier.fillMaxSize()) {
            // Cabecera con título legible y barra de progreso de carga.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Nandu50)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Top row with the exit action and the context caption.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Uses the same `huboCambios` value as the system back handler.
                    TextButton(onClick = { onSalir(huboCambios) }) { Text("Salir") }
                    Spacer(Modifier.weight(1f))
                    // The spacer and the text split the width left after Salir in a 1:2 ratio, and
                    // the context is cut to one line.
                    Text(
                        contexto,
                        color = Nandu700,
                        fontSize = 11.sp,
                        modifier = Modifier.weight(2f),
                        textAlign = TextAlign.End,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                // Title row with the evaluation's name, date and period, plus the edit action.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                        Text(
                            edicion.titulo,
                            color = Nandu950, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            fechaEvaluativoTexto(edicion.fecha) + " · " + edicion.periodo,
                            color = Nandu700, fontSize = 13.sp
                        )
                    }
                    // Only reports the tap; the caller decides how the data dialog is shown.
                    IconButton(onClick = onEditarDatos) { Text("✎") }
                }
                Spacer(Modifier.height(6.dp))
                // Fraction of students with a parseable grade; for example, 12 of 30 gives 0.4. An
                // empty list gives 0 instead of dividing zero by zero, which would yield NaN.
                val progreso = if (alumnos.isEmpty()) 0f else conNota.toFloat() / alumnos.size.toFloat()
                LinearProgressIndicator(
                    progress = { progreso },
                    color = Nandu600,
                    trackColor = Nandu100,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(999.dp))
                )
                // Produces text such as "12 de 30 con nota · 2 notas inválidas", using the
                // singular when exactly one entry is invalid.
                val resumen = buildString {
                    append("$conNota de ${alumnos.size} con nota")
                    if (invalidas > 0) append(" · $invalidas ${if (invalidas == 1) "nota inválida" else "notas inválidas"}")
                }
                // The summary turns red while any entry is invalid.
                Text(
                    resumen,
                    color = if (invalidas > 0) ColorNotaDesaprobada else Nandu800,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 8.dp, top = 4.dp)
                )
            }

            // Lista de alumnos con su campo de nota.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // With no students, the list shows only this message and the Guardar button is
                // disabled.
                if (alumnos.isEmpty()) {
                    Text("No hay alumnos en este curso.", color = Nandu800, modifier = Modifier.padding(16.dp))
                }
                // One row per student, in the order of the list received.
                alumnos.forEachIndexed { indice, alumno ->
                    val texto = notas[alumno.id].orEmpty()
                    // Recomputed per row with the same rule as `invalidas`, so the row markers and
                    // the summary count always agree.
                    val inválida = texto.isNotBlank() && parseadas[alumno.id] == null
                    // The last row gets a Done key instead of Next and no divider below it.
                    val esÚltima = indice == alumnos.lastIndex
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A 1-based position number, right-aligned in a fixed width so the names
                        // line up.
                        Text(
                            "${indice + 1}",
                            color = Nandu700, fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            modifier = Modifier.width(26.dp)
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            alumno.nombre,
                            color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(10.dp))
                        // Each edit stores the filtered text under this student's id and clears
                        // the footer error. Before the first save attempt, an invalid entry is
                        // marked only once it has two or more characters or contains a comma; a
                        // single bad character stays unmarked until Guardar is pressed. The text
                        // color comes from the configuration's failing rule applied to the parsed
                        // value, which may be null.
                        OutlinedTextField(
                            value = texto,
                            onValueChange = {
                                notas = notas + (alumno.id to filtrarEntradaNota(it))
                                mostrarError = null
                            },
                            isError = inválida && (mostrarRango || texto.length >= 2 || texto.contains(',')),
                            // Color rojo en vivo si la nota está desaprobada según la configuración.
                            textStyle = TextStyle(
                                color = if (configuracion.esDesaprobada(parseadas[alumno.id])) ColorNotaDesaprobada else Nandu950,
                                fontSize = 17.sp, fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            ),
                            placeholder = { Text("—") },
                            singleLine = true,
                            modifier = Modifier.width(92.dp),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = if (esÚltima) ImeAction.Done else ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(
                                onNext = { focusManager.moveFocus(FocusDirection.Down) },
                                onDone = { focusManager.clearFocus() }
                            )
                        )
                    }
                    // Aviso de rango bajo la fila; aparece recién al intentar guardar.
                    if (inválida && mostrarRango) {
                        // The range hint is indented past the number column so that it sits under
                        // the name.
                        Text(
                            "La nota va de 1 a 10 (hasta dos decimales).",
                            color = ColorNotaDesaprobada, fontSize = 11.sp,
                            modifier = Modifier.padding(start = 36.dp, bottom = 4.dp)
                        )
                    }
                    // Dividers appear only between rows, never after the last one.
                    if (!esÚltima) HorizontalDivider(color = Nandu200)
                }
                // Keeps the last field clear of the footer divider when scrolled to the end.
                Spacer(Modifier.height(12.dp))
            }

            // Separates the scrolling list from the fixed footer.
            HorizontalDivider(color = Nandu200)
            // The footer error appears between the list and the actions, so it stays visible while
            // scrolling.
            mostrarError?.let { mensaje ->
                Text(
                    mensaje,
                    color = ColorNotaDesaprobada, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)
                )
            }
            // Footer with the optional delete action on the left and Guardar pushed to the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shown only when the caller passes a callback; a null value hides the delete
                // action.
                if (onEliminar != null) {
                    TextButton(onClick = onEliminar) {
                        Text("Eliminar evaluativo", color = ColorNotaDesaprobada)
                    }
                }
                // Pushes Guardar to the right edge, whether or not the delete action is present.
                Spacer(Modifier.weight(1f))
                // The checks run in order: invalid entries first, then the absence of any grade,
                // then the save itself.
                Button(
                    onClick = {
                        when {
                            // Turns on the per-row range hints for every invalid entry.
                            invalidas > 0 -> {
                                mostrarRango = true
                                mostrarError = "Corregí las notas marcadas: van de 1 a 10."
                            }
                            // The message depends on whether the evaluation is new. An existing
                            // one is pointed to «Eliminar evaluativo» instead of being saved
                            // empty.
                            conNota == 0 -> mostrarError = if (edicion.id == null)
                                "Ingresá la nota de al menos un alumno."
                            else
                                "Para quitar todas las notas, usá «Eliminar evaluativo»."
                            else -> {
                                // Focus is dropped before saving so the keyboard closes.
                                focusManager.clearFocus()
                                // The map includes every student, with null for those without a
                                // grade, together with their count. For example, 30 students with
                                // 28 grades gives `sinNota` = 2.
                                onGuardar(parseadas, alumnos.size - conNota)
                            }
                        }
                    },
                    enabled = alumnos.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
                ) { Text("Guardar") }
            }
        }
    }
}
