/*
 * Shows the active subject's course material and practical assignments as a two-tab list, together
 * with the forms and cards used to upload, schedule, publish, delete, hand in and open them.
 * DocumentosSectionView reads the dashboard state. For a student, it filters by publication time
 * against the view model's server clock, then hands each record to a card. Uploads, publishing,
 * deletions and submissions go to MainScreenViewModel, and the state it changes recomposes the
 * list. Both forms share ProgramarPublicacion and FechaHoraDialog, which turn a picked day and
 * hour into epoch millis. Every delete or withdrawal first passes through Confirmar.
 */
package com.valdaro.xq.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.TimeZone

/** Texto de las acciones que borran. */
val RedText = Color(0xFFB91C1C)

/** Abre [url] en la app que la atienda. */
internal fun abrirUrl(context: Context, url: String) {
    // A blank URL returns at once, so no intent is started for it.
    if (url.isBlank()) return
    // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an Activity. If
    // no installed app handles the URL, the ActivityNotFoundException is swallowed and the tap has
    // no visible effect.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}

/**
 * Material (pestaña 0) y trabajos prácticos (pestaña 1) de la materia activa. El docente dueño sube,
 * publica y borra; el alumno ve lo publicado de su pizarra y entrega o retira sus trabajos.
 */
@Composable
fun DocumentosSectionView(
    state: XqDashboardState,
    model: MainScreenViewModel,
    formularioVisible: Boolean,
    onCerrarFormulario: () -> Unit,
) {
    // The context is handed to the student item builder so each card can open its file.
    val context = LocalContext.current
    // Server time, as the view model judges publication and deadlines.
    val now = model.horaServidor()
    // This one flag decides three things: whether records are filtered by publication time,
    // whether the upload and assignment forms can appear, and which card each material row gets.
    val alumno = state.isAlumnoReadOnly
    // Keyed on uid, so the quota is fetched on first composition and again only when the account
    // changes, not on every recomposition.
    LaunchedEffect(state.uid) { model.refreshStorageQuota() }

    // A student sees a record once it is flagged as published or its scheduled time has passed on
    // the server clock. For example, publicarEnMillis 1000 with now 1500 shows it even while
    // publicado is still false. A teacher gets the view model's list for the active subject, which
    // includes scheduled items.
    val documentos = if (alumno) {
        state.documentosAsignaturas.filter { it.publicado || it.publicarEnMillis <= now }
    } else {
        model.activeSubjectDocuments()
    }
    // Assignments follow the same visibility rule as material, judged against the same server
    // time.
    val trabajos = if (alumno) {
        state.trabajosPracticos.filter { it.publicado || it.publicarEnMillis <= now }
    } else {
        model.activeSubjectTps()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        item {
            // The selected tab lives in the dashboard state and changes only through
            // setDocumentosTab, so it survives this view leaving composition.
            PrimaryTabRow(selectedTabIndex = state.documentosTab, containerColor = Color.White) {
                Tab(selected = state.documentosTab == 0, onClick = { model.setDocumentosTab(0) }, text = { Text("Material") })
                Tab(selected = state.documentosTab == 1, onClick = { model.setDocumentosTab(1) }, text = { Text("Trabajos prácticos") })
            }
        }
        // While storageQuota is null, no quota card is added and the list starts with the tabs.
        state.storageQuota?.let { cuota ->
            item { CuotaStorageCard(cuota) }
        }
        if (state.documentosTab == 0) {
            // The form needs both the caller's flag and a non-student role; a student never gets
            // it, even with formularioVisible true.
            if (formularioVisible && !alumno) {
                item { SubirDocumentoForm(state, model, onCerrarFormulario) }
            }
            // The empty message is added as well as the form when both apply, so a teacher sees it
            // under an open upload form.
            if (documentos.isEmpty()) {
                item { Text("Todavía no hay material.", Modifier.padding(12.dp), color = Nandu800) }
            }
            if (alumno) {
                // The builder is created once for the whole list. Each lazy row then invokes it
                // with its LazyItemScope and index.
                val tarjetas = DocumentoAsignaturaItems20(documentos, context)
                items(documentos.size) { index -> tarjetas(this, index) }
            } else {
                // The signed-in uid is passed down so each card can compare it with the document's
                // owner and decide which buttons to show.
                items(documentos.size) { index -> DocumentoDocenteCard(documentos[index], state.uid, model) }
            }
        } else {
            if (formularioVisible && !alumno) {
                item { CrearTrabajoPracticoForm(state, model, onCerrarFormulario) }
            }
            if (trabajos.isEmpty()) {
                item { Text("Todavía no hay trabajos prácticos.", Modifier.padding(12.dp), color = Nandu800) }
            }
            // A single builder serves both roles for assignments. The server time in now decides
            // deadline text and whether hand-in is open.
            val tarjetas = TrabajoPracticoItems16(trabajos, state, model, now)
            items(trabajos.size) { index -> tarjetas(this, index) }
        }
    }
}

@Composable
private fun CuotaStorageCard(cuota: StorageQuotaInfo) {
    // porcentaje is read as 0 to 100 and scaled to the indicator's 0 to 1 range; for example, 45
    // gives 0.45.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Espacio (${cuota.planLabel})", fontWeight = FontWeight.Bold, color = Nandu950)
            LinearProgressIndicator(progress = { cuota.porcentaje / 100f }, modifier = Modifier.fillMaxWidth())
            Text(
                "${formatStorageBytes(cuota.usedBytes)} de ${formatStorageBytes(cuota.limitBytes)} · te quedan ${formatStorageBytes(cuota.disponibleBytes)}",
                fontSize = 12.sp,
                color = Nandu800,
            )
        }
    }
}

/** Tarjeta del material que ve el alumno: abre el archivo. */
@Composable
internal fun AlumnoCardContent(document: DocumentoAsignaturaRecord, context: Context) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A blank title falls back to the file name, so the card never shows an empty heading.
        Text(document.titulo.ifBlank { document.fileName }, fontWeight = FontWeight.Bold, color = Nandu950)
        Text("${document.docenteNombre} · ${document.fileName} · ${formatStorageBytes(document.sizeBytes)}", fontSize = 12.sp, color = Nandu800)
        // AbrirDocumentoUrl is called during composition, and the value it returns is used
        // directly as the click handler.
        TextButton(onClick = AbrirDocumentoUrl(context, document)) { Text("Abrir", color = Nandu700) }
    }
}

/**
 * Teacher's card for one document. Any teacher can open it, but publish-now and delete appear only
 * when the signed-in uid owns it, and delete first asks through Confirmar.
 */
@Composable
private fun DocumentoDocenteCard(documento: DocumentoAsignaturaRecord, uid: String, model: MainScreenViewModel) {
    val context = LocalContext.current
    // Local dialog flag. Confirmar resets it to false before it calls deleteSubjectDocument, so
    // the dialog closes even if the delete takes time.
    var borrar by remember { mutableStateOf(false) }
    if (borrar) {
        Confirmar("Eliminar material", "Se borra \"${documento.titulo}\" y su archivo.", { borrar = false }) {
            model.deleteSubjectDocument(documento)
        }
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(documento.titulo.ifBlank { documento.fileName }, fontWeight = FontWeight.Bold, color = Nandu950)
            Text("${documento.fileName} · ${formatStorageBytes(documento.sizeBytes)}", fontSize = 12.sp, color = Nandu800)
            if (!documento.publicado) {
                // Only unpublished documents show their scheduled time, formatted by
                // formatFechaHora.
                Text("Se publica el ${formatFechaHora(documento.publicarEnMillis)}", fontSize = 12.sp, color = Nandu700)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = AbrirDocumentoUrl(context, documento)) { Text("Abrir", color = Nandu700, fontSize = 12.sp) }
                if (documento.ownerUid == uid) {
                    // Publish-now is offered only while the document is unpublished; delete is
                    // offered to the owner in either state.
                    if (!documento.publicado) TextButton(onClick = { model.publishDocumentNow(documento) }, content = publicarButton)
                    TextButton(onClick = { borrar = true }, content = eliminarButton)
                }
            }
        }
    }
}

@Composable
private fun SubirDocumentoForm(state: XqDashboardState, model: MainScreenViewModel, onCerrar: () -> Unit) {
    val context = LocalContext.current
    var archivo by remember { mutableStateOf<Uri?>(null) }
    var titulo by remember { mutableStateOf("") }
    var publicarEn by remember { mutableStateOf<Long?>(null) }
    // A cancelled picker returns null, and the elvis keeps the previously chosen file instead of
    // clearing it.
    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { archivo = it ?: archivo }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Subir material", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = { elegir.launch(arrayOf("*/*")) }) {
                // The chosen URI's last path segment labels the button; when there is none, the
                // prompt text shows.
                Text(archivo?.lastPathSegment ?: "Elegir archivo (hasta 20 MB)")
            }
            // An edit that would make the title longer than 200 characters is dropped entirely, so
            // pasting a long text leaves the field unchanged rather than cutting it.
            OutlinedTextField(
                value = titulo,
                onValueChange = { if (it.length <= 200) titulo = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Título (opcional)") },
                singleLine = true,
            )
            // A null publicarEn means the document is published when saved; a value schedules it.
            ProgramarPublicacion(publicarEn) { publicarEn = it }
            if (state.isUploadingDocument) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onCerrar is handed to the view model so it can close the form itself. The button
                // stays disabled while isUploadingDocument is true, which blocks a second upload
                // from starting on top of the first.
                Button(
                    onClick = { archivo?.let { model.uploadSubjectDocument(context, it, titulo, onCerrar, publicarEn) } },
                    enabled = archivo != null && !state.isUploadingDocument,
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                ) { Text(if (publicarEn == null) "Subir y publicar" else "Subir y programar") }
                TextButton(onClick = onCerrar, content = cancelarSheetButton)
            }
        }
    }
}

/**
 * Form for a new assignment. A title and a deadline are required; the brief, an attached file,
 * photo hand-in and scheduled publication are optional.
 */
@Composable
private fun CrearTrabajoPracticoForm(state: XqDashboardState, model: MainScreenViewModel, onCerrar: () -> Unit) {
    val context = LocalContext.current
    var titulo by remember { mutableStateOf("") }
    var consigna by remember { mutableStateOf("") }
    var vencimiento by remember { mutableStateOf<Long?>(null) }
    var publicarEn by remember { mutableStateOf<Long?>(null) }
    var archivo by remember { mutableStateOf<Uri?>(null) }
    var conFotos by remember { mutableStateOf(false) }
    var elegirVencimiento by remember { mutableStateOf(false) }
    // As in the upload form, cancelling the picker keeps the file chosen before.
    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { archivo = it ?: archivo }
    if (elegirVencimiento) {
        // Choosing a time stores the deadline and closes the dialog. Cancelling only closes it, so
        // an earlier deadline stays.
        FechaHoraDialog({ elegirVencimiento = false }) { vencimiento = it; elegirVencimiento = false }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Nuevo trabajo práctico", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = titulo,
                onValueChange = { if (it.length <= 200) titulo = it },
                modifier = Modifier.fillMaxWidth(),
                label = tituloLabel,
                singleLine = true,
            )
            // The brief is capped at 5000 characters by the same drop-the-edit rule as the title.
            // It shows 3 to 8 lines.
            OutlinedTextField(
                value = consigna,
                onValueChange = { if (it.length <= 5000) consigna = it },
                modifier = Modifier.fillMaxWidth(),
                label = consignaLabel,
                minLines = 3,
                maxLines = 8,
            )
            OutlinedButton(onClick = { elegirVencimiento = true }) {
                Text(vencimiento?.let { "Vence el ${formatFechaHora(it)}" } ?: "Elegir vencimiento *")
            }
            OutlinedButton(onClick = { elegir.launch(arrayOf("*/*")) }) {
                Text(archivo?.lastPathSegment ?: "Adjuntar consigna (opcional)")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This choice is sent with the assignment. Later, the student's hand-in picker
                // accepts only images when it is on.
                Switch(checked = conFotos, onCheckedChange = { conFotos = it })
                Text("  Los alumnos entregan fotos", color = Nandu800)
            }
            ProgramarPublicacion(publicarEn) { publicarEn = it }
            if (state.isSavingTp) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The enabled check already requires a deadline; the let still guards against a
                // null vencimiento before calling createTrabajoPractico.
                Button(
                    onClick = {
                        vencimiento?.let { vence ->
                            model.createTrabajoPractico(context, titulo, consigna, vence, publicarEn, archivo, conFotos, onCerrar)
                        }
                    },
                    enabled = titulo.isNotBlank() && vencimiento != null && !state.isSavingTp,
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                ) { Text(if (publicarEn == null) "Publicar" else "Programar") }
                TextButton(onClick = onCerrar, content = cancelarSheetButton)
            }
        }
    }
}

/** Sin programar se publica al guardar; programado, en la fecha y hora elegidas. */
@Composable
private fun ProgramarPublicacion(publicarEn: Long?, onCambiar: (Long?) -> Unit) {
    // Turning the switch on only opens the dialog; the switch stays off until a time is actually
    // picked, because checked follows publicarEn. Turning it off clears the schedule at once.
    // Cancelling the dialog leaves the item unscheduled.
    var elegir by remember { mutableStateOf(false) }
    if (elegir) FechaHoraDialog({ elegir = false }) { onCambiar(it); elegir = false }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = publicarEn != null, onCheckedChange = { if (it) elegir = true else onCambiar(null) })
        Text(publicarEn?.let { "  Se publica el ${formatFechaHora(it)}" } ?: "  Programar la publicación", color = Nandu800)
    }
}

/** Primero el día, después la hora (en la zona del teléfono). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FechaHoraDialog(onCancelar: () -> Unit, onListo: (Long) -> Unit) {
    // Two steps in one dialog. While dia is null, the date picker shows; confirming stores the
    // selected day, and the time dialog replaces it. Confirm stays disabled until a day is
    // selected.
    val fecha = rememberDatePickerState()
    var dia by remember { mutableStateOf<Long?>(null) }
    val elegido = dia
    if (elegido == null) {
        DatePickerDialog(
            onDismissRequest = onCancelar,
            confirmButton = { TextButton(onClick = { dia = fecha.selectedDateMillis }, enabled = fecha.selectedDateMillis != null, content = siguienteButton) },
            dismissButton = { TextButton(onClick = onCancelar, content = cancelarButton) },
        ) { DatePicker(state = fecha) }
    } else {
        // The time picker state is remembered only in the second step and uses a 24-hour clock.
        val hora = rememberTimePickerState(is24Hour = true)
        AlertDialog(
            onDismissRequest = onCancelar,
            title = horaLabel,
            text = { TimePicker(state = hora) },
            confirmButton = {
                TextButton(onClick = {
                    // The picker's day is a UTC midnight; the time is the phone's.
                    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = elegido }
                    val local = Calendar.getInstance().apply {
                        // clear() zeroes the seconds and milliseconds, so the result falls exactly
                        // on the chosen minute.
                        clear()
                        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), hora.hour, hora.minute)
                    }
                    onListo(local.timeInMillis)
                }, content = listoButton)
            },
            dismissButton = { TextButton(onClick = onCancelar, content = cancelarDialogButton) },
        )
    }
}

/**
 * Confirming first closes the dialog and then runs the action. Dismissing or tapping outside only
 * closes it.
 */
@Composable
private fun Confirmar(titulo: String, texto: String, onCerrar: () -> Unit, onConfirmar: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(titulo) },
        text = { Text(texto) },
        confirmButton = { TextButton(onClick = { onCerrar(); onConfirmar() }) { Text("Confirmar", color = RedText) } },
        dismissButton = { TextButton(onClick = onCerrar, content = cancelarDialogButton) },
    )
}

/**
 * Un trabajo práctico: el docente dueño lo publica, cierra o reabre sus entregas, las lista y abre
 * sus archivos, o lo borra; el alumno entrega, ve y retira su entrega.
 */
@Composable
internal fun TrabajoPracticoCard(tp: TrabajoPracticoRecord, state: XqDashboardState, viewModel: MainScreenViewModel, now: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These two are kept as MutableState objects rather than delegated properties because
    // abrirArchivoEntregaTpConEstado receives them and writes the error and the download flag
    // itself.
    val error = remember { mutableStateOf<String?>(null) }
    val descargando = remember { mutableStateOf(false) }
    // Holds the confirmation text with its action; while it is non-null, Confirmar is shown titled
    // with the assignment's name.
    var confirmar by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Owner controls need a non-student account whose uid matches the assignment's owner.
    val propio = !state.isAlumnoReadOnly && tp.ownerUid == state.uid
    // Each open marks a download in progress and clears the last error. When a specific file is
    // chosen, the submission is copied with that file's name and storage path, so the helper opens
    // that file; a null file opens the submission's own file. The coroutine runs in the card's
    // composition scope and is cancelled if the card leaves composition.
    val abrir = { entrega: EntregaTpRecord, archivo: ArchivoEntregaTp? ->
        descargando.value = true
        error.value = null
        val elegida = archivo?.let { entrega.copy(fileName = it.fileName, storagePath = it.storagePath) } ?: entrega
        scope.launch { abrirArchivoEntregaTpConEstado(context, tp.id, elegida, error, descargando) }
    }
    // Several files can be picked. An empty result, as after a cancel, submits nothing.
    val entregar = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.entregarTrabajoPractico(context, tp, uris)
    }
    confirmar?.let { (texto, accion) ->
        Confirmar(tp.titulo, texto, { confirmar = null }, accion)
    }
    // The correction editor of a photo submission: the owner corrects it, the student sees it.
    var corrigiendo by remember { mutableStateOf<EntregaTpRecord?>(null) }
    // The owner gets the correction dialog as editable. A student sees it read-only. A grade
    // loaded from it is passed on to the view model with the signed-in uid.
    corrigiendo?.let { entrega ->
        CorreccionTpDialog(
            tp = tp, entrega = entrega, usuarioUid = state.uid,
            editable = propio,
            onCerrar = { corrigiendo = null },
            esAlumno = state.isAlumnoReadOnly,
            onNotaCargada = { planilla -> viewModel.aplicarNotaCorreccionTp(state.uid, planilla) },
        )
    }
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (state.tpDestacado == tp.id) Color(0xFFE6F5EC) else Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(tp.titulo, fontWeight = FontWeight.Bold, color = Nandu950)
            if (tp.consigna.isNotBlank()) Text(tp.consigna, fontSize = 13.sp, color = Nandu800)
            // Only the text part of tiempoRestanteTp's pair is shown, computed against server
            // time.
            Text(
                "Vence el ${formatFechaHora(tp.vencimientoMillis)} · ${tiempoRestanteTp(tp.vencimientoMillis, now).first}" +
                    if (tp.entregaCerrada) " · entregas cerradas" else "",
                fontSize = 12.sp,
                color = Nandu700,
            )
            tp.archivoUrl?.let { url ->
                TextButton(onClick = { abrirUrl(context, url) }) { Text(tp.archivoNombre ?: "Archivo de la consigna", color = Nandu700, fontSize = 12.sp) }
            }
            if (propio) {
                if (!tp.publicado) Text("Se publica el ${formatFechaHora(tp.publicarEnMillis)}", fontSize = 12.sp, color = Nandu700)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!tp.publicado) TextButton(onClick = { viewModel.publishTpNow(tp) }, content = publicarButton)
                    // Closing or reopening hand-in is offered only for a published assignment
                    // whose deadline has not passed. It is disabled while any assignment is being
                    // processed.
                    if (tp.publicado && !tp.vencido(now)) {
                        TextButton(onClick = { viewModel.cambiarCierreEntrega(tp, !tp.entregaCerrada) }, enabled = state.tpEnProceso == null) {
                            Text(if (tp.entregaCerrada) "Reabrir entregas" else "Cerrar entregas", color = Nandu700, fontSize = 12.sp)
                        }
                    }
                    TextButton(onClick = { viewModel.verTrabajoEnCalendario(tp) }, content = verCalendarioButton)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Loading fills entregasDocente for this id. Until it has done so, nothing is
                    // listed, and an empty list shows the no-submissions text.
                    TextButton(onClick = { viewModel.loadEntregasDocente(tp) }) { Text("Ver entregas", color = Nandu700, fontSize = 12.sp) }
                    TextButton(onClick = { confirmar = "Se borra el trabajo práctico y su archivo." to { viewModel.deleteTrabajoPractico(tp) } }, content = eliminarButton)
                }
                state.entregasDocente[tp.id]?.let { entregas ->
                    if (entregas.isEmpty()) Text("Sin entregas.", fontSize = 12.sp, color = Nandu800)
                    entregas.forEach { entrega ->
                        EntregaFila(entrega, !descargando.value) { abrir(entrega, it) }
                        // Submissions that carry a file list, such as photos, also get the
                        // correction viewer.
                        if (entrega.archivos.isNotEmpty()) TextButton(onClick = { corrigiendo = entrega }, content = verFotosButton)
                    }
                }
            } else if (state.isAlumnoReadOnly) {
                val entrega = state.entregasPropias[tp.id]
                // The branches are checked in order: a failed lookup is reported before any
                // submission, and an existing submission hides the hand-in button.
                when {
                    tp.id in state.erroresEntregasPropias -> Text("No se pudo consultar tu entrega.", fontSize = 12.sp, color = RedText)
                    entrega != null -> {
                        EntregaFila(entrega, !descargando.value) { abrir(entrega, it) }
                        if (entrega.archivos.isNotEmpty()) TextButton(onClick = { corrigiendo = entrega }, content = verFotosButton)
                        // Withdrawing is possible only while hand-in is still enabled, and it goes
                        // through the confirmation dialog.
                        if (tp.entregaHabilitada(now)) {
                            TextButton(
                                onClick = { confirmar = "Se retira tu entrega; podés volver a entregar mientras siga abierta." to { viewModel.retirarEntrega(tp) } },
                                enabled = state.tpEnProceso == null,
                                content = retirarEntregaButton,
                            )
                        }
                    }
                    // The button is enabled only once entregasPropias holds this id, even with a
                    // null value, which means the lookup finished without finding a submission.
                    // Photo assignments restrict the picker to images.
                    tp.entregaHabilitada(now) -> Button(
                        onClick = { entregar.launch(if (tp.entregaConFotos) arrayOf("image/*") else arrayOf("*/*")) },
                        enabled = state.tpEnProceso == null && state.entregasPropias.containsKey(tp.id),
                        colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                    ) { Text(if (tp.entregaConFotos) "Entregar fotos" else "Entregar archivo") }
                    else -> Text("La entrega está cerrada.", fontSize = 12.sp, color = Nandu800)
                }
                // The progress bar shows only when the assignment in process is this one.
                if (state.tpEnProceso == tp.id) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Shown for downloads started by either role from this card.
            if (descargando.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let { Text(it, fontSize = 12.sp, color = RedText) }
        }
    }
}

/** Una entrega y sus archivos; tocar un archivo lo abre. */
@Composable
private fun EntregaFila(entrega: EntregaTpRecord, habilitada: Boolean, onAbrir: (ArchivoEntregaTp?) -> Unit) {
    // One row of a submission: a late submission is labelled and drawn in red. With no file list,
    // a single button opens the submission's own file through a null argument; otherwise there is
    // one button per file. All buttons are disabled while a download runs.
    Column {
        Text(
            "${entrega.alumnoNombre} · ${formatFechaHora(entrega.entregadoAtMillis)}" + if (entrega.tarde) " · fuera de término" else "",
            fontSize = 12.sp,
            color = if (entrega.tarde) RedText else Nandu800,
        )
        if (entrega.archivos.isEmpty()) {
            TextButton(onClick = { onAbrir(null) }, enabled = habilitada) { Text(entrega.fileName, fontSize = 12.sp, color = Nandu700) }
        }
        entrega.archivos.forEach { archivo ->
            TextButton(onClick = { onAbrir(archivo) }, enabled = habilitada) {
                Text("${archivo.fileName} · ${formatStorageBytes(archivo.sizeBytes)}", fontSize = 12.sp, color = Nandu700)
            }
        }
    }
}
