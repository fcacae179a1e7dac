/*
 * Lays out the dashboard shell: an optional navigation rail beside a content area whose maximum
 * width depends on the active section. PanelDashboard receives the scaffold padding, a
 * side-navigation flag, the dashboard state and a tab callback. It builds one rail item per main
 * tab, marks the one matching the active section, and hosts the given content in a width-capped
 * box. Clicks are only forwarded through onPestana, so a change in selection shows up only when
 * the state passed back in changes.
 */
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

/**
 * The label stays on one unwrapped line with an ellipsis, so a long title cannot grow the rail
 * item. Bold marks the selected tab.
 */
@Composable
private fun EtiquetaPestana(principal: PestanaPrincipal, seleccionada: Boolean) {
    Text(
        text = principal.titulo,
        fontWeight = if (seleccionada) FontWeight.Bold else FontWeight.Medium,
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
    )
}

/** Cada pantalla conserva su aspecto móvil; en tabletas/escritorio queda
 *  centrada y con ancho acotado según la sección. */
@Composable
private fun PanelDashboard(
    padding: PaddingValues,
    navegacionLateral: Boolean,
    state: XqDashboardState,
    onPestana: (PestanaPrincipal) -> Unit,
    contenido: @Composable () -> Unit
) {
    // The padding is applied and then consumed as insets, so nested content does not add the same
    // insets again. imePadding comes after it, so the keyboard offset is added on top of the
    // scaffold padding.
    Row(
        Modifier
            .padding(padding)
            .consumeWindowInsets(padding)
            /* Evita que el teclado tape los campos de texto en las vistas del panel. */
            .imePadding()
            .fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Without side navigation no rail is drawn, and the content box takes the whole row.
        if (navegacionLateral) {
            /* Barra lateral izquierda. */
            NavigationRail(
                modifier = Modifier
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                containerColor = Nandu50,
                windowInsets = WindowInsets(0, 0, 0, 0)
            ) {
                // Items appear in the declaration order of the PestanaPrincipal entries.
                for (principal in PestanaPrincipal.entries) {
                    // An item counts as selected when the getPestana() result of the active
                    // section equals it.
                    val seleccionada = state.activeSection.pestana == principal
                    NavigationRailItem(
                        selected = seleccionada,
                        onClick = { onPestana(principal) },
                        icon = { IconoPestana(principal, state) },
                        label = { EtiquetaPestana(principal, seleccionada) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = Nandu900,
                            selectedTextColor = Nandu900,
                            indicatorColor = Nandu100,
                            unselectedIconColor = Color(0xFF64748B),
                            unselectedTextColor = Color(0xFF64748B)
                        )
                    )
                }
            }
        }

        /* Ancho máximo del contenido según la sección. */
        val anchoMaximo = when (state.activeSection) {
            DashboardSection.INICIO -> 1040.dp
            // Dp.Unspecified gives widthIn no upper bound, so these sections fill all the
            // available width.
            DashboardSection.ALUMNOS, DashboardSection.CALIFICACIONES, DashboardSection.ASISTENCIA, DashboardSection.CALENDARIO -> Dp.Unspecified
            else -> 760.dp
        }

        // With the rail the content gets 20 dp on each side; without it, 12 dp.
        val margenLateral = if (navegacionLateral) 20.dp else 12.dp
        // weight(1f) gives this box all the row width the rail does not use, and TopCenter centres
        // the capped inner box within it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = margenLateral, top = 10.dp, end = margenLateral),
            contentAlignment = Alignment.TopCenter
        ) {
            // The cap only applies with side navigation. Otherwise widthIn receives Unspecified,
            // so INICIO, for example, spans the full width instead of stopping at 1040 dp.
            Box(
                modifier = Modifier
                    .widthIn(max = if (navegacionLateral) anchoMaximo else Dp.Unspecified)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) { contenido() }
        }
    }
}

/*
 * Renders the main dashboard from a state snapshot and a view model. Remembered local flags decide
 * which dialog or full-screen editor is open, and user actions either go straight to the view
 * model or become a PendingConfirmation that runs only when confirmed. Each recomposition runs the
 * effects first, then composes the overlay dialogs. After that it shows either a full-screen
 * editor (grade entry or attendance), which returns early, or the Scaffold with its top bar,
 * bottom bar, floating action and DashboardContent. DashboardContent receives setters for the same
 * flags, so inline forms and dialogs share one source of truth.
 */

/**
 * Top-level dashboard: holds the screen's UI state, runs the side effects
 * (feedback snackbar, subscription refresh, profile reminder) and shows the
 * dialogs, the full-screen editors, the floating action and the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XqDashboardScreen(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Screens at least 600dp wide hide the bottom bar, and isWide is passed on to
    // DashboardContent; a 599dp-wide screen still shows the bottom bar.
    val isWide = LocalConfiguration.current.screenWidthDp >= 600
    // The feedback effect restarts whenever feedbackMessage changes, which cancels its coroutine.
    // Launching the snackbar in this outer scope keeps it from being cancelled along with that
    // effect.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Flags held with plain remember are lost on configuration change, while the rememberSaveable
    // ones below survive it; all uid-keyed values reset when state.uid changes.
    val showColumnsState = remember { mutableStateOf(false) }
    var showColumns by showColumnsState
    val pendingConfirmationState = remember { mutableStateOf<PendingConfirmation?>(null) }
    var pendingConfirmation by pendingConfirmationState
    // While true, the attendance screen replaces the whole dashboard (see the early return below),
    // and back navigation is disabled.
    val tomandoAsistenciaState = rememberSaveable(state.uid) { mutableStateOf(false) }
    var tomandoAsistencia by tomandoAsistenciaState
    // Milliseconds at UTC midnight; this value seeds the date picker and is formatted into both
    // the attendance key and its label.
    val attendanceDateState = rememberSaveable(state.uid) { mutableStateOf(todayUtcMidnightMillis()) }
    var attendanceDate by attendanceDateState
    val showDatePickerState = rememberSaveable(state.uid) { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    val altaFlotanteState = remember { mutableStateOf<AltaFlotante?>(null) }
    var altaFlotante by altaFlotanteState
    val gradoARenombrarState = remember { mutableStateOf<String?>(null) }
    var gradoARenombrar by gradoARenombrarState
    // Computed only in the PIZARRA section; elsewhere it is null, which also hides the Publicar
    // action and blanks the Pizarra subtitle.
    val cursoPizarra = if (state.activeSection == DashboardSection.PIZARRA) {
        viewModel.cursoParaPizarra(state)
    } else null
    // Null never forces the form; it is forced only when the resolved course equals
    // state.pizarraCurso.
    val forzarFormularioPizarra = cursoPizarra != null && cursoPizarra == state.pizarraCurso
    // Also keyed on cursoPizarra, so switching to another course closes an open Pizarra form.
    val formularioPizarraState = remember(state.uid, cursoPizarra) { mutableStateOf(false) }
    var formularioPizarra by formularioPizarraState
    val formularioMensajeState = remember(state.uid) { mutableStateOf(false) }
    var formularioMensaje by formularioMensajeState
    val formularioDocumentosState = remember(state.uid) { mutableStateOf(false) }
    var formularioDocumentos by formularioDocumentosState
    val calendarioEstado = viewModel.calendario.estado.collectAsState()
    val calendarioState by calendarioEstado
    val formularioCalendarioState = remember(state.uid) { mutableStateOf<FormularioCalendario?>(null) }
    var formularioCalendario by formularioCalendarioState
    var showDatosEvaluativo by remember(state.uid) { mutableStateOf(false) }
    // A non-null value opens CargaNotasScreen in place of the dashboard; a null id inside it means
    // a not-yet-saved evaluativo.
    val evaluativoEditState = remember(state.uid) { mutableStateOf<EdicionEvaluativo?>(null) }
    var evaluativoEdit by evaluativoEditState
    // Last saved version of the evaluativo being edited, used to detect unsaved changes.
    val evaluativoGuardadoState = remember(state.uid) { mutableStateOf<EdicionEvaluativo?>(null) }
    var evaluativoGuardado by evaluativoGuardadoState

    // Both conditions must hold: a read-only student never edits, and neither does anyone whose
    // subscription lacks write access. Most floating actions depend on this.
    val puedeEditar = !state.isAlumnoReadOnly && state.suscripcion.accesoEscritura
    // Detected by comparing the shown materia text with a placeholder, ignoring case.
    val sinMateria = state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true)
    val hasTreeSelection = !sinMateria
    // Disabled during attendance, so system back cannot call navigateBack and skip the
    // unsaved-marks check.
    val canGoBack = state.puedeVolver && !tomandoAsistencia

    BackHandler(enabled = canGoBack) {
        viewModel.navigateBack()
    }

    // Changing section or documents tab closes any open inline form.
    LaunchedEffect(state.activeSection, state.documentosTab) {
        formularioPizarra = false
        formularioMensaje = false
        formularioDocumentos = false
    }

    // Runs on every resume and whenever uid or section changes, so coming back to the app on the
    // subscription section reloads both the subscription state and the payments list.
    LifecycleResumeEffect(state.uid, state.activeSection) {
        if (state.activeSection == DashboardSection.SUSCRIPCION) {
            viewModel.refreshSubscriptionState(true)
            viewModel.cargarMisPagos()
        }
        // Nothing needs undoing on pause or dispose.
        onPauseOrDispose {}
    }

    val misPagosState = viewModel.misPagos.collectAsState()

    // The effect restarts for each new message. A null message returns at once, so consuming the
    // feedback does not show anything.
    LaunchedEffect(state.feedbackMessage) {
        val message = state.feedbackMessage ?: return@LaunchedEffect
        // The error flag is read before consuming, so the duration matches this message: errors
        // stay Long, everything else Short.
        val isError = state.isFeedbackError
        viewModel.consumirFeedback()
        scope.launch {
            snackbarHostState.showSnackbar(
                message = message,
                duration = if (isError) SnackbarDuration.Long else SnackbarDuration.Short,
            )
        }
    }

    // Saveable and keyed on uid, so the profile reminder shows at most once per uid, even across
    // activity recreation.
    var perfilRecordado by rememberSaveable(state.uid) { mutableStateOf(false) }
    val missingProfileReminder = state.missingProfileFields.isNotEmpty()
    // Keyed on the boolean, so the effect reruns when missing fields first appear; the guard below
    // turns it into a one-shot.
    LaunchedEffect(state.uid, missingProfileReminder) {
        if (perfilRecordado || state.missingProfileFields.isEmpty()) return@LaunchedEffect
        // Set before the delay, so the reminder counts as shown even if the effect is cancelled
        // while waiting.
        perfilRecordado = true
        delay(800)
        // On timeout the snackbar call is cancelled, which dismisses it, and result becomes null;
        // only an explicit tap on the action navigates.
        val result = withTimeoutOrNull(8000) {
            snackbarHostState.showSnackbar(
                message = "Completá tu perfil",
                actionLabel = "Ver",
            )
        }
        if (result == SnackbarResult.ActionPerformed) {
            viewModel.selectSection(DashboardSection.MI_CUENTA)
        }
    }

    if (showDatePicker) {
        // The picker state is created fresh each time the dialog opens. Confirming with no
        // selection leaves attendanceDate unchanged.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = attendanceDate)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let { attendanceDate = it }
                        showDatePicker = false
                    },
                ) { Text("Aceptar") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Cancelar") }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }

    // A single slot: setting a new confirmation replaces the old one instead of queueing.
    // onConfirm runs before the slot is cleared, and it may set other flags. This dialog is
    // composed before the early returns, so it also appears over the grade and attendance editors.
    pendingConfirmation?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { pendingConfirmation = null },
            title = { Text(confirmation.title, color = Nandu950, fontWeight = FontWeight.Bold) },
            text = { Text(confirmation.message, color = Nandu900, fontSize = 13.sp) },
            confirmButton = {
                Button(
                    onClick = {
                        confirmation.onConfirm()
                        pendingConfirmation = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (confirmation.isDestructive) Color(0xFFB91C1C) else Nandu600,
                    ),
                ) { Text(confirmation.confirmLabel) }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirmation = null }) { Text("Cancelar") }
            },
        )
    }

    // Shown whenever the state carries a target, and closed only through the view model, not by a
    // local flag.
    state.stopShareTarget?.let { target ->
        StopSharingDialog(
            target,
            state.uid,
            state.isStoppingShare,
            { viewModel.dismissStopSharing() },
            { revocar -> viewModel.confirmStopSharing(revocar) },
            state.puedeCompartirRecursos,
        )
    }

    // Its visibility is owned by the view model; the callback forwards email, mode and selection
    // unchanged.
    state.shareDialog?.let { shareDialog ->
        ShareResourcesDialog(
            shareDialog,
            { viewModel.dismissShareDialog() },
        ) { email, mode, selection ->
            viewModel.sendShareInvitation(email, mode, selection)
        }
    }

    // Toggles and presets go straight to the view model; only the dialog's visibility is local.
    if (showColumns) {
        ColumnsVisibilityDialog(
            state.columnConfig,
            { viewModel.toggleColumn(it) },
            { viewModel.setColumnPreset(it) },
            { showColumns = false },
        )
    }

    // One add-dialog at a time. The TURNOS and DIVISIONES floating actions reuse MATERIA, and that
    // branch works out which fields are fixed.
    when (altaFlotante) {
        AltaFlotante.INSTITUCION -> AgregarInstitucionDialog(
            { altaFlotante = null },
        ) { nombre, nivel ->
            viewModel.addInstitucion(nombre, nivel)
            // The institution dialog always closes after the request. The materia and alumno
            // dialogs close only when the view model returns true, so rejected input stays open
            // for correction.
            altaFlotante = null
        }
        AltaFlotante.MATERIA -> {
            // In TURNOS the materia is fixed and only a turno is chosen. In DIVISIONES both the
            // materia and the active turno are fixed, so only a grade is added. In any other
            // section all three fields are free.
            val seccion = state.activeSection
            val materiaFija = if (seccion == DashboardSection.TURNOS || seccion == DashboardSection.DIVISIONES) {
                state.materiaSeleccionada
            } else null
            val turnoFijo = if (seccion == DashboardSection.DIVISIONES && materiaFija != null) {
                state.activeTurno
            } else null
            // For example, in TURNOS with materiaSeleccionada "Historia" the title is "Nuevo turno
            // para Historia". In DIVISIONES with a selected materia it is "Nuevo grado/curso", and
            // in any other section "Nueva materia".
            val titulo = when {
                turnoFijo != null -> "Nuevo grado/curso"
                materiaFija != null -> "Nuevo turno para $materiaFija"
                else -> "Nueva materia"
            }
            // distinctBy keeps the first match, so when a stored turno differs from a
            // TURNOS_ESTANDAR entry only by case, the standard spelling wins; the merged list is
            // then ordered by ordenarTurnos.
            val turnosDisponibles = ordenarTurnos(
                (TURNOS_ESTANDAR + state.turnos).distinctBy { it.uppercase(Locale.ROOT) },
            )
            // The grade suggestions for a turno work the same way: grades already loaded for that
            // turno come first, then GRADOS_HABITUALES, deduplicated case-insensitively so the
            // loaded spelling is kept.
            AgregarMateriaDialog(
                titulo,
                materiaFija,
                turnoFijo,
                turnosDisponibles,
                { turno ->
                    (viewModel.gradosCargadosEnTurno(turno) + GRADOS_HABITUALES)
                        .distinctBy { it.uppercase(Locale.ROOT) }
                },
                state.asignaturas,
                { altaFlotante = null },
            ) { materia, turno, grado ->
                if (viewModel.agregarMateriaEnCurso(materia, turno, grado)) {
                    // Stays open when agregarMateriaEnCurso returns false.
                    altaFlotante = null
                }
            }
        }
        AltaFlotante.ALUMNO -> {
            // Tells the user which division, turno and materia the new student joins, all taken
            // from the active selection.
            val destino = "Se agrega en ${state.activeDivision} · Turno ${state.activeTurno} · ${state.activeMateria}."
            AgregarAlumnoDialog(
                destino,
                { altaFlotante = null },
            ) { nombre, dni ->
                if (viewModel.addAlumno(dni, nombre)) {
                    // Stays open when addAlumno returns false. Note that the argument order is
                    // dni, then nombre.
                    altaFlotante = null
                }
            }
        }
        // No add-dialog is open.
        null -> Unit
    }

    DialogoCalendarioPendiente(state, viewModel, formularioCalendarioState, calendarioState)

    // The rename request is sent and the dialog closes straight away, whatever the outcome.
    gradoARenombrar?.let { grado ->
        RenombrarGradoDialog(
            grado,
            { gradoARenombrar = null },
        ) { nuevoNombre ->
            RenameDivisionAction(viewModel, grado, gradoARenombrarState, nuevoNombre)
        }
    }

    // Shared by the evaluativo dialogs, the grade screen and the subtitles of several sections.
    val cursoActivoDesc = "${state.activeDivision} · Turno ${state.activeTurno} · ${state.activeMateria}"
    // On confirm, an existing edit keeps its id and only title, date and period change. With no
    // edit yet, a new EdicionEvaluativo is built with a null id, which marks it as unsaved.
    if (showDatosEvaluativo) {
        DatosEvaluativoDialog(
            evaluativoEdit,
            cursoActivoDesc,
            viewModel.periodosLectivosUsados(),
            { showDatosEvaluativo = false },
        ) { titulo, fecha, periodo ->
            evaluativoEdit = evaluativoEdit?.copy(titulo = titulo, fecha = fecha, periodo = periodo)
                ?: EdicionEvaluativo(null, titulo, fecha, periodo)
            showDatosEvaluativo = false
        }
    }

    // Captured once so the callbacks below all act on this snapshot, even if evaluativoEdit
    // changes later.
    val edicion = evaluativoEdit
    if (edicion != null) {
        // Its null check decides whether a delete action is offered.
        val id = edicion.id
        CargaNotasScreen(
            viewModel.alumnosDelCursoActivo(),
            edicion,
            cursoActivoDesc,
            state.configuracionNotas,
            { showDatosEvaluativo = true },
            { cambiosSinGuardar ->
                val datosModificados = edicion.id != null && edicion != evaluativoGuardado
                // With nothing changed, exit happens at once with no dialog.
                if (!cambiosSinGuardar && !datosModificados) {
                    evaluativoEdit = null
                } else {
                    // The dialog's onConfirm only clears evaluativoEdit, discarding the changes.
                    pendingConfirmation = PendingConfirmation(
                        "Salir sin guardar",
                        "Hay cambios sin guardar en \"${edicion.titulo}\". ¿Querés salir y descartarlos?",
                        "Salir",
                        true,
                    ) { evaluativoEdit = null }
                }
            },
            { notas, sinNota ->
                // Saves at once, or after a confirmation when some students are left without a
                // grade; a failed save keeps the editor open.
                SaveEvaluativoWithNotes(edicion, viewModel, evaluativoEditState, pendingConfirmationState, notas, sinNota)
            },
            if (id != null) {
                {
                    // Offered only for saved evaluativos; an unsaved one gets a null delete
                    // action.
                    pendingConfirmation = PendingConfirmation(
                        "Eliminar evaluativo",
                        "¿Querés eliminar \"${edicion.titulo}\" con las notas de todos los alumnos? No se puede deshacer.",
                        "Eliminar",
                        true,
                    ) {
                        // The id captured from the snapshot is used here.
                        viewModel.eliminarEvaluativo(id)
                        evaluativoEdit = null
                    }
                }
            } else null,
        )
        // Skips the dashboard Scaffold. The dialogs composed above, including confirmations and
        // the evaluativo data dialog, still appear over the editor.
        return
    }

    // The attendance screen takes over only after the grade editor has been ruled out, so the
    // grade editor has priority.
    if (tomandoAsistencia) {
        // The storage key and the visible label come from the same UTC millis, so they always name
        // the same day.
        val attendanceDateId = formatUtcMillis(attendanceDate, "yyyy-MM-dd")
        val attendanceDateLabel = formatUtcMillis(attendanceDate, "dd/MM/yyyy")
        // The "is today" flag compares against a fresh UTC midnight value on each recomposition.
        TakeAttendanceMinimalScreen(
            state,
            attendanceDateId,
            attendanceDateLabel,
            attendanceDate == todayUtcMidnightMillis(),
            { showDatePicker = true },
            { hayMarcas ->
                if (hayMarcas) {
                    // Marks that have not been saved need confirmation before they are discarded;
                    // without marks, exit is immediate.
                    pendingConfirmation = PendingConfirmation(
                        "Salir sin guardar",
                        "Hay marcas de asistencia sin guardar. ¿Deseas salir y descartarlas?",
                        "Salir",
                        true,
                    ) { tomandoAsistencia = false }
                } else {
                    tomandoAsistencia = false
                }
            },
        ) { dateKey, displayDate, marks ->
            pendingConfirmation = PendingConfirmation(
                "Guardar asistencia",
                "¿Deseas guardar la asistencia del $displayDate para ${marks.size} alumno(s)?",
                "Guardar",
            ) {
                // Saves and leaves attendance mode only after confirmation.
                viewModel.saveDailyAttendance(dateKey, displayDate, marks)
                tomandoAsistencia = false
            }
        }
        // The date picker and confirmation dialogs above stay composed over this screen.
        return
    }

    // A null value hides the floating button. Each section decides whether its action is offered
    // and which local flag it sets.
    val accionFlotante: AccionFlotante? = when (state.activeSection) {
        DashboardSection.INICIO ->
            if (puedeEditar) AccionFlotante("Institución", Iconos.Agregar) {
                altaFlotante = AltaFlotante.INSTITUCION
            } else null
        DashboardSection.MATERIAS ->
            if (puedeEditar) AccionFlotante("Materia", Iconos.Agregar) {
                altaFlotante = AltaFlotante.MATERIA
            } else null
        DashboardSection.TURNOS ->
            if (puedeEditar) AccionFlotante("Turno", Iconos.Agregar) {
                altaFlotante = AltaFlotante.MATERIA
            } else null
        DashboardSection.DIVISIONES ->
            if (puedeEditar) AccionFlotante("Grado/Curso", Iconos.Agregar) {
                altaFlotante = AltaFlotante.MATERIA
            } else null
        DashboardSection.ALUMNOS ->
            if (puedeEditar && !sinMateria) AccionFlotante("Alumno", Iconos.Agregar) {
                altaFlotante = AltaFlotante.ALUMNO
            } else null
        DashboardSection.CALIFICACIONES ->
            if (puedeEditar && !sinMateria && viewModel.alumnosDelCursoActivo().isNotEmpty()) {
                AccionFlotante("Cargar notas", Iconos.Calificaciones) {
                    evaluativoEdit = null
                    evaluativoGuardado = null
                    showDatosEvaluativo = true
                }
            } else null
        DashboardSection.PIZARRA ->
            if (puedeEditar && cursoPizarra != null && !formularioPizarra) {
                AccionFlotante("Publicar", Iconos.Agregar) { formularioPizarra = true }
            } else null
        DashboardSection.CALENDARIO ->
            if (puedeEditar) AccionFlotante("Nueva fecha", Iconos.Agregar) {
                // Each candidate counts only if its clave appears in cursos. For example, with no
                // calendar filter and an active course that is missing from cursos, the first
                // listed course is used. If cursos is empty, curso stays null and the form opens
                // as general.
                val cursos = viewModel.cursosDelCalendario(state)
                // Prefer the calendar filter, then the active course, then the first available one.
                val curso = listOf(
                    calendarioState.curso,
                    CursoDestinoOption(state.activeInstitucion, state.activeTurno, state.activeDivision),
                ).firstNotNullOfOrNull { candidato ->
                    candidato?.let { c -> cursos.firstOrNull { it.clave == c.clave } }
                } ?: cursos.firstOrNull()
                formularioCalendario = FormularioCalendario(
                    general = curso == null,
                    curso = curso,
                    fecha = calendarioState.dia,
                )
            } else null
        DashboardSection.MENSAJES ->
            if (!formularioMensaje && (!state.isAlumnoReadOnly || viewModel.docentesHabilitados().isNotEmpty())) {
                AccionFlotante("Nuevo mensaje", Iconos.Agregar) { formularioMensaje = true }
            } else null
        DashboardSection.DOCUMENTOS ->
            if (puedeEditar && !sinMateria && !formularioDocumentos && viewModel.isActiveCourseResourceOwner()) {
                AccionFlotante(
                    if (state.documentosTab == 0) "Subir material" else "Trabajo práctico",
                    Iconos.Agregar,
                ) { formularioDocumentos = true }
            } else null
        else -> null
    }

    // Short institution name reused in several subtitles below.
    val institucion = institucionCorta(state, state.activeInstitucion)
    // The when has no else branch, so adding a DashboardSection value makes this expression fail
    // to compile until a title is given for it.
    val (title, subtitle) = when (state.activeSection) {
        DashboardSection.INICIO -> {
            (if (state.isAlumnoReadOnly) "Mi curso" else "Mis instituciones") to "Ñandú · Gestión Educativa"
        }
        DashboardSection.MATERIAS -> {
            institucion to "Materias que enseñás"
        }
        DashboardSection.TURNOS -> {
            (state.materiaSeleccionada ?: "Materia") to "Turnos · $institucion"
        }
        DashboardSection.DIVISIONES -> {
            "Turno ${state.activeTurno}" to "${state.materiaSeleccionada.orEmpty()} · $institucion"
        }
        DashboardSection.PIZARRA -> {
            "Pizarra" to cursoPizarra?.let { "${it.divisionLabel} · Turno ${it.turno}" }
        }
        DashboardSection.MENSAJES -> "Mensajes" to "Mensajes directos y avisos"
        DashboardSection.CALENDARIO -> {
            val cursoFiltro = calendarioState.curso
            val descripcion = cursoFiltro?.let(viewModel::etiquetaDeCurso) ?: "Todos los cursos"
            "Calendario" to descripcion
        }
        DashboardSection.CURSO -> {
            "${state.activeDivision} · Turno ${state.activeTurno}" to "${state.activeMateria} · $institucion"
        }
        DashboardSection.MI_CUENTA -> state.activeSection.title to null
        DashboardSection.SUSCRIPCION -> "Suscripción" to null
        DashboardSection.MAS -> "Más" to null
        DashboardSection.SUGERENCIAS -> "Sugerencias de mejora" to null
        DashboardSection.ALUMNOS,
        DashboardSection.CALIFICACIONES,
        DashboardSection.ASISTENCIA,
        DashboardSection.DOCUMENTOS,
        DashboardSection.EVALUATIVOS_MULTIPLE,
        -> state.activeSection.title to cursoActivoDesc
    }

    // XqDashboardScaffold gets the holders of the local flags. Its onEditar stores the same value
    // as both the edit and the saved baseline, so an untouched evaluativo counts as unchanged on
    // exit.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            XqDashboardTopBar(title, subtitle, state, viewModel, showColumnsState)
        },
        bottomBar = {
            // The bottom bar appears only on narrow screens.
            XqDashboardBottomBar(isWide, state, viewModel)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = { XqDashboardFab(accionFlotante) },
        containerColor = Color.White,
    ) { paddingValues ->
        PanelDashboard(paddingValues, isWide, state, viewModel::irAPestana) {
            XqDashboardScaffold(
                state,
                viewModel,
                puedeGestionar = puedeEditar,
                esAdmin = isWide,
                materiaElegida = hasTreeSelection,
                edicionEvaluativo = evaluativoEditState,
                evaluativoSeleccionado = evaluativoGuardadoState,
                asistenciaDatePickerVisible = showDatePickerState,
                importarAsistenciaVisible = tomandoAsistenciaState,
                documentoFormVisible = formularioDocumentosState,
                pizarraCargada = forzarFormularioPizarra,
                cursoSeleccionado = cursoPizarra,
                publicacionFormVisible = formularioPizarraState,
                context = context,
                formularioCalendario = formularioCalendarioState,
                mensajeDirectoFormVisible = formularioMensajeState,
                altaFlotante = altaFlotanteState,
                textoDivision = gradoARenombrarState,
                pendingConfirmation = pendingConfirmationState,
                fechaAsistencia = attendanceDateState,
                estadoCalendario = calendarioEstado,
                misPagos = misPagosState,
            )
        }
    }
}

/*
 * Wraps the screen's Compose MutableState holders in small named read and write extensions. It
 * also builds the date picker's confirm, dismiss and content pieces, and the actions run for a
 * pending confirmation, a calendar save, a division rename and a grade save. Each action writes to
 * a shared state holder, usually clearing it to null so its dialog leaves composition, and calls
 * MainScreenViewModel. Grade saving goes through SaveEvaluativoWithNotes, which may store the save
 * in the pending confirmation instead of running it.
 */

/**
 * These readers and writers only get or set value, and any composable reading the same holder
 * recomposes after a write.
 */
private fun MutableState<Boolean>.readSheetVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeSheetVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<PendingConfirmation?>.readPendingConfirmation(): PendingConfirmation? =
    value

private fun MutableState<PendingConfirmation?>.writePendingConfirmation(value: PendingConfirmation?) {
    this.value = value
}

private fun MutableState<Boolean>.readDatePickerVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeDatePickerVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Long>.readSelectedDateMillis(): Long =
    value

private fun MutableState<Long>.writeSelectedDateMillis(value: Long) {
    this.value = value
}

private fun MutableState<Boolean>.readCalendarDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeCalendarDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<AltaFlotante?>.readAltaFlotante(): AltaFlotante? =
    value

private fun MutableState<String?>.readRenameText(): String? =
    value

private fun MutableState<String?>.writeRenameText(value: String?) {
    this.value = value
}

private fun MutableState<Boolean>.readRenameDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeRenameDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readDeleteDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeDeleteDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readEvaluativoDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeEvaluativoDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<FormularioCalendario?>.readCalendarFormulario(): FormularioCalendario? =
    value

private fun MutableState<FormularioCalendario?>.writeCalendarFormulario(value: FormularioCalendario?) {
    this.value = value
}

private fun MutableState<Boolean>.readNotesDialogVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeNotesDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<EdicionEvaluativo?>.readEvaluativoDraft(): EdicionEvaluativo? =
    value

private fun MutableState<EdicionEvaluativo?>.readEvaluativoSaved(): EdicionEvaluativo? =
    value

private fun MutableState<EdicionEvaluativo?>.writeEvaluativoEdit(value: EdicionEvaluativo?) {
    this.value = value
}

private fun MutableState<Boolean>.readConfirmVisible(): Boolean =
    value

private fun MutableState<Boolean>.writeConfirmVisible(value: Boolean) {
    this.value = value
}

@Composable
private fun DatePickerConfirmButton(
    datePickerState: androidx.compose.material3.DatePickerState,
    selectedDateMillis: MutableState<Long>,
    calendarDialogVisible: MutableState<Boolean>,
) {
    // Keying remember on the three holders keeps one lambda across recompositions, so Button gets
    // a stable onClick, and a new holder rebuilds it.
    val confirmar = remember(datePickerState, selectedDateMillis, calendarDialogVisible) {
        {
            // The picker's selectedDateMillis is null when no day is picked, so also skips the
            // write and the previous date stays while the dialog still closes.
            datePickerState.selectedDateMillis?.also(selectedDateMillis::writeSelectedDateMillis)
            calendarDialogVisible.writeCalendarDialogVisible(false)
        }
    }

    Button(
        onClick = confirmar,
        colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
    ) {
        DatePickerConfirmLabel()
    }
}

@Composable
private fun DismissDatePickerButton(calendarDialogVisible: MutableState<Boolean>) {
    // Dismissing only hides the dialog and never touches the selected millis, so a cancelled pick
    // changes nothing.
    val cancelar = remember(calendarDialogVisible) {
        {
            calendarDialogVisible.writeCalendarDialogVisible(false)
        }
    }

    TextButton(onClick = cancelar) {
        DismissDatePickerLabel()
    }
}

@Composable
private fun DatePickerConfirmLabel() {
    Text("Aceptar")
}

@Composable
private fun DismissDatePickerLabel() {
    Text("Cancelar")
}

@Composable
private fun ColumnScope.DatePickerContent(
    datePickerState: androidx.compose.material3.DatePickerState,
) {
    DatePicker(
        state = datePickerState,
    )
}

private fun ConfirmPendingAction(
    confirmation: PendingConfirmation,
    pendingConfirmation: MutableState<PendingConfirmation?>,
) {
    // The confirmation is cleared before onConfirm runs, so its dialog closes first, and any new
    // confirmation that onConfirm writes is not wiped by this clear.
    pendingConfirmation.writePendingConfirmation(null)
    confirmation.onConfirm()
}

private fun SaveCalendarFormulario(
    viewModel: MainScreenViewModel,
    calendarFormulario: MutableState<FormularioCalendario?>,
    formulario: FormularioCalendario,
    showError: (String) -> Unit,
) {
    // The form holder is cleared only through onListo, so on failure the form stays open and
    // showError receives the message.
    viewModel.guardarFechaCalendario(
        formulario = formulario,
        onListo = { calendarFormulario.writeCalendarFormulario(null) },
        onError = showError,
    )
}

private fun RenameDivisionAction(
    viewModel: MainScreenViewModel,
    divisionId: String,
    renameText: MutableState<String?>,
    nuevoNombre: String,
) {
    // The rename text is cleared before the view model call, closing the dialog, and the name is
    // trimmed, so "  A  " is saved as "A".
    renameText.writeRenameText(null)
    viewModel.renameDivision(divisionId, nuevoNombre.trim())
}

// Asks for confirmation before saving when some students are left without a grade.
private fun SaveEvaluativoWithNotes(
    evaluativo: EdicionEvaluativo,
    viewModel: MainScreenViewModel,
    evaluativoEdit: MutableState<EdicionEvaluativo?>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    notas: Map<String, Double?>,
    notasVacias: Int,
) {
    // guardar is built once and either run now or handed over as onConfirm, so both paths save the
    // same notas map.
    val guardar = {
        SaveEvaluativo(
            viewModel = viewModel,
            evaluativo = evaluativo,
            notas = notas,
            evaluativoEdit = evaluativoEdit,
        )
    }

    // With notasVacias 1 the singular message is shown, and with 3 it reads "3 alumnos quedan sin
    // nota…". Zero or less saves without asking.
    if (notasVacias > 0) {
        pendingConfirmation.writePendingConfirmation(
            PendingConfirmation(
                title = "Alumnos sin nota",
                message = if (notasVacias == 1) {
                    "Un alumno queda sin nota en \"${evaluativo.titulo}\". \u00bfQuer\u00e9s guardar igual?"
                } else {
                    "$notasVacias alumnos quedan sin nota en \"${evaluativo.titulo}\". \u00bfQuer\u00e9s guardar igual?"
                },
                confirmLabel = "Guardar",
                onConfirm = guardar,
            ),
        )
    } else {
        guardar()
    }
}

private fun SaveEvaluativo(
    viewModel: MainScreenViewModel,
    evaluativo: EdicionEvaluativo,
    notas: Map<String, Double?>,
    evaluativoEdit: MutableState<EdicionEvaluativo?>,
) {
    val guardado = viewModel.guardarEvaluativo(
        id = evaluativo.id,
        titulo = evaluativo.titulo,
        fecha = evaluativo.fecha,
        periodo = evaluativo.periodo,
        notas = notas,
    )
    // guardarEvaluativo reports whether it saved, and the edit holder is cleared only on true, so
    // a failed save leaves the editor open with its data.
    if (guardado) {
        evaluativoEdit.writeEvaluativoEdit(null)
    }
}

/*
 * Draws the dashboard's top and bottom bars from an XqDashboardState and sends taps to
 * MainScreenViewModel. The top bar shows a title and subtitle, a back arrow or an inert logo, and
 * a menu button for some sections. The menu button only sets a MutableState owned by the caller,
 * so the caller must draw the menu and close it. The bottom bar marks the tab that owns the active
 * section and navigates with irAPestana. Both composables only read state; the only thing they
 * keep is the remembered click lambdas.
 */

/**
 * Tab root sections hide the back arrow even when puedeVolver is true. For example, MENSAJES with
 * puedeVolver true shows the logo, while the same history on ALUMNOS shows the arrow.
 */
private val PANTALLAS_PRINCIPALES = setOf(
    DashboardSection.INICIO,
    DashboardSection.MENSAJES,
    DashboardSection.MAS
)

// =====================================================================
// Barras: superior e inferior
// =====================================================================

/**
 * Barra superior:
 *  - Flecha atras cuando hay historial y la seccion activa no es una
 *    pantalla principal; en otro caso muestra el icono de la app, inerte.
 *  - Titulo + subtitulo opcional.
 *  - Accion "Acciones" solo en calificaciones, alumnos y asistencia.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XqDashboardTopBar(
    title: String,
    subtitle: String?,
    state: XqDashboardState,
    model: MainScreenViewModel,
    actionsMenuExpanded: MutableState<Boolean>
) {
    // All icons and the title are white on Nandu900, and the subtitle sets its own Nandu100 color.
    TopAppBar(
        title = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title is limited to one line with an ellipsis so a long title cannot push
                // the action icon out of the bar.
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null subtitle leaves the title alone in the column, but an empty string would
                // still add an empty second Text.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        fontSize = 12.sp,
                        color = Nandu100,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            if (state.puedeVolver && !PANTALLAS_PRINCIPALES.contains(state.activeSection)) {
                // The click lambda is remembered with model as its key, so it is rebuilt only when
                // the view model instance changes, not on every recomposition.
                IconButton(onClick = remember(model) { { model.navigateBack() } }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver"
                    )
                }
            } else {
                // Sin atras disponible: marca inerte (sin navegacion), el icono
                // de la app en el slot reservado para Volver.
                Image(
                    painter = painterResource(id = R.drawable.logo_nandu_icono),
                    contentDescription = "\u00d1and\u00fa",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .padding(start = 12.dp, end = 4.dp)
                        .size(32.dp)
                        .clip(RoundedCornerShape(7.dp))
                )
            }
        },
        actions = {
            if (state.activeSection == DashboardSection.CALIFICACIONES
                || state.activeSection == DashboardSection.ALUMNOS
                || state.activeSection == DashboardSection.ASISTENCIA
            ) {
                // This only ever sets the flag to true, so whatever reads actionsMenuExpanded must
                // set it back to false to dismiss the menu.
                IconButton(onClick = remember { { actionsMenuExpanded.value = true } }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Acciones")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Nandu900,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}

/**
 * Shows the bottom tab bar, or nothing when hideTabs is true, with one item for each
 * PestanaPrincipal value.
 */
@Composable
fun XqDashboardBottomBar(
    hideTabs: Boolean,
    state: XqDashboardState,
    model: MainScreenViewModel
) {
    // Returning before NavigationBar emits nothing, so the hidden bar takes no height at all.
    if (hideTabs) return
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 3.dp
    ) {
        // The declaration order of the enum entries sets the left-to-right order of the tabs.
        PestanaPrincipal.entries.forEach { item ->
            // Resaltado segun la pestana a la que pertenece la seccion activa.
            val selected = state.activeSection.pestana == item
            // The lambda is keyed on both model and item, so each tab keeps its own stable
            // onClick. The icon gets the whole state, while the label only gets the computed
            // selected flag.
            NavigationBarItem(
                selected = selected,
                onClick = remember(model, item) { { model.irAPestana(item) } },
                icon = { IconoPestana(item, state) },
                label = { EtiquetaPestana(item, selected) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Nandu900,
                    selectedTextColor = Nandu900,
                    indicatorColor = Nandu100,
                    unselectedIconColor = Color(0xFF64748B),
                    unselectedTextColor = Color(0xFF64748B)
                )
            )
        }
    }
}

/*
 * Builds two private Compose pieces of the main dashboard: a floating action button and a snackbar
 * host with a rounded surface. Each piece holds no state of its own and draws from what the caller
 * passes. The button reads an AccionFlotante, and the snackbar reads a SnackbarHostState.
 */

// Floating action button of the dashboard; shows nothing when there is no action.
@Composable
private fun XqDashboardFab(
    flotante: AccionFlotante?
) {
    // Returning early emits nothing, so the button slot stays empty rather than showing a blank
    // button.
    if (flotante == null) return
    // Text, icon and click handler all come from one AccionFlotante, so replacing it swaps the
    // whole action. Colours are fixed to Nandu600 and white whatever the theme.
    ExtendedFloatingActionButton(
        text = {
            Text(
                text = flotante.texto,
                fontWeight = FontWeight.SemiBold
            )
        },
        icon = {
            Icon(
                imageVector = flotante.icono,
                contentDescription = null
            )
        },
        onClick = flotante.onClick,
        containerColor = Nandu600,
        contentColor = Color.White,
    )
}

/**
 * Draws whichever snackbar is currently shown by the given SnackbarHostState.
 */
@Composable
private fun XqDashboardSnackbar(
    state: SnackbarHostState
) {
    // The custom lambda replaces the default Snackbar, so only the message is drawn and any action
    // label in data.visuals is ignored.
    SnackbarHost(hostState = state) { data ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        ) {
            Text(
                text = data.visuals.message,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
            )
        }
    }
}

/*
 * Renders the main dashboard body by switching on the active section and building that section's
 * view from one XqDashboardState snapshot. Data flows down from the state and the few State
 * holders passed in. User actions flow back up either as direct MainScreenViewModel calls or as
 * writes to the caller's MutableState holders, which open dialogs and forms. Actions with lasting
 * effects are not run directly: they are wrapped in a PendingConfirmation written to
 * pendingConfirmation, which carries the model call as its action. Several sections start loads
 * through LaunchedEffect or reset subtrees through key, so they reload whenever the user, course
 * or subject changes.
 */

// Draws the content of the active dashboard section and wires each section to the view model
// and to the dashboard's dialog and form state.
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
@Composable
private fun XqDashboardScaffold(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    esAdmin: Boolean,
    materiaElegida: Boolean,
    edicionEvaluativo: MutableState<EdicionEvaluativo?>,
    evaluativoSeleccionado: MutableState<EdicionEvaluativo?>,
    asistenciaDatePickerVisible: MutableState<Boolean>,
    importarAsistenciaVisible: MutableState<Boolean>,
    documentoFormVisible: MutableState<Boolean>,
    pizarraCargada: Boolean,
    cursoSeleccionado: CursoDestinoOption?,
    publicacionFormVisible: MutableState<Boolean>,
    context: Context,
    formularioCalendario: MutableState<FormularioCalendario?>,
    mensajeDirectoFormVisible: MutableState<Boolean>,
    altaFlotante: MutableState<AltaFlotante?>,
    textoDivision: MutableState<String?>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    fechaAsistencia: MutableState<Long>,
    estadoCalendario: State<EstadoCalendario>,
    misPagos: State<MisPagosEstado>
) {
    // Only the branch for the current section is composed, so its effects and remembered state are
    // dropped when the user leaves that section and start over when they return.
    when (state.activeSection) {
                DashboardSection.ALUMNOS -> SeccionAlumnos(state, model, pendingConfirmation)
                // Grades are shown per course and per subject. Editing is allowed only when the
                // user can manage and a subject is chosen.
                DashboardSection.CALIFICACIONES ->
                    // key throws away the whole grades subtree, including its remembered state,
                    // whenever the user, institution, shift, division or subject changes. Without
                    // it, in-progress state from one course could show up under another.
                    key(state.uid, state.activeInstitucion, state.activeTurno, state.activeDivision, state.activeMateria) {
                        // Opening an evaluativo writes the same EdicionEvaluativo, built from the
                        // item's id, title, date and period, into both edicionEvaluativo and
                        // evaluativoSeleccionado. The grade configuration and the final grade go
                        // straight to the model's suspend saves.
                        CalificacionesSectionView(
                            alumnos = state.alumnos,
                            numeros = model.numerosDeOrden(),
                            config = state.columnConfig,
                            configuracionNotas = state.configuracionNotas,
                            evaluativos = model.evaluativosDelCurso(),
                            puedeEditar = puedeGestionar && materiaElegida,
                            onAbrirEvaluativo = { evaluativo ->
                                val edicion = EdicionEvaluativo(evaluativo.id, evaluativo.titulo, evaluativo.fecha, evaluativo.periodo)
                                edicionEvaluativo.value = edicion
                                evaluativoSeleccionado.value = edicion
                            },
                            onGuardarConfiguracion = GuardarConfiguracionNotasRef(model),
                            onGuardarNotaFinal = GuardarNotaFinalReference(model),
                        )
                    }
                // Attendance is shown for the date held in fechaAsistencia, stored as epoch
                // milliseconds and read in UTC.
                DashboardSection.ASISTENCIA ->
                    // hoy is true only when the stored millis exactly equal today's UTC midnight,
                    // so a date stored at any other time of day never counts as today. The date
                    // button and the start button only set their flags, while the download
                    // runs at once. In the import confirmation, the message shows the trimmed
                    // token, while importCourseAttendanceSheet receives the token and percentage
                    // as given.
                    AsistenciaSectionView(
                        state = state,
                        numeros = model.numerosDeOrden(),
                        selectedDateDisplay = formatUtcMillis(fechaAsistencia.value, "dd/MM/yyyy"),
                        isTodaySelected = fechaAsistencia.value == todayUtcMidnightMillis(),
                        onOpenCalendar = { asistenciaDatePickerVisible.value = true },
                        onStartTakeAttendance = { importarAsistenciaVisible.value = true },
                        onDownloadOfficialSheet = { model.downloadOfficialCourseSheet() },
                        onImportOfficialSheet = { token, porcentaje ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Confirmar carga de planilla",
                                    message = "¿Deseas cargar la planilla de asistencia (código \"${token.trim()}\", $porcentaje%) y actualizar los registros del curso?",
                                    confirmLabel = "Cargar planilla"
                                ) { model.importCourseAttendanceSheet(token, porcentaje) }
                        }
                    )
                DashboardSection.CALENDARIO -> SeccionCalendario(state, model, puedeGestionar, formularioCalendario, pendingConfirmation, estadoCalendario)
                // The home section lists institutions. Creating one opens the floating create
                // form, while sharing and stopping sharing call the model directly.
                DashboardSection.INICIO -> {
                    // The whole model is passed down, so the home view can call any model action
                    // beyond the three callbacks set here.
                    InicioSectionView(
                        state = state,
                        viewModel = model,
                        puedeEditar = puedeGestionar,
                        usarCuadricula = esAdmin,
                        onAgregar = { altaFlotante.value = AltaFlotante.INSTITUCION },
                        onCompartir = { model.openShareDialog(it) },
                        onDejarDeCompartir = { model.requestStopSharing(it) }
                    )
                }

                // Subjects get the state, the model and the manage flag. The trailing lambda is
                // the create action.
                DashboardSection.MATERIAS -> {
                    // Opens the floating create form in its MATERIA mode.
                    MateriasSectionView(state, model, puedeGestionar) {
                        altaFlotante.value = AltaFlotante.MATERIA
                    }
                }

                // Shifts use the same shape as subjects.
                DashboardSection.TURNOS -> {
                    // Also opens the floating create form in its MATERIA mode.
                    TurnosSectionView(state, model, puedeGestionar) {
                        altaFlotante.value = AltaFlotante.MATERIA
                    }
                }

                // Divisions have two create callbacks with different effects.
                DashboardSection.DIVISIONES -> {
                    // onAgregar opens the floating create form in MATERIA mode, while
                    // onRenombrar only stores the given text in textoDivision for the caller to
                    // use.
                    GradosSectionView(
                        state = state,
                        viewModel = model,
                        puedeEditar = puedeGestionar,
                        onAgregar = { altaFlotante.value = AltaFlotante.MATERIA },
                        onRenombrar = { textoDivision.value = it }
                    )
                }

                DashboardSection.PIZARRA -> SeccionPizarra(state, model, puedeGestionar, pizarraCargada, cursoSeleccionado, publicacionFormVisible, context, pendingConfirmation)
                DashboardSection.MENSAJES -> SeccionMensajes(state, model, mensajeDirectoFormVisible, pendingConfirmation)
                // Documents receive the form visibility from the caller's holder.
                DashboardSection.DOCUMENTOS -> {
                    // The view can only close the form, by setting the holder to false.
                    DocumentosSectionView(
                        state = state,
                        model = model,
                        formularioVisible = documentoFormVisible.value,
                        onCerrarFormulario = { documentoFormVisible.value = false }
                    )
                }

                // The course section receives the full state and model, with no extra callbacks.
                DashboardSection.CURSO -> {
                    // Any action it takes goes through the model passed here.
                    CursoSectionView(state, model)
                }

                // Multiple-choice evaluations need an active subscription, a resolved course and a
                // chosen subject, checked in that order.
                DashboardSection.EVALUATIVOS_MULTIPLE -> {
                    // Resolves the active institution, shift and division into a course. A null
                    // result means no usable course, which is handled further down.
                    val cursoEvaluativos = model.cursoParaPizarra(
                        state,
                        CursoDestinoOption(
                            state.activeInstitucion,
                            state.activeTurno,
                            state.activeDivision
                        )
                    )

                    // The progress bar shows only while the subscription is being processed and
                    // the feature is still off. For example, if processing is true but the feature
                    // is already on, it falls through to the course check instead.
                    // A student takes the tests of the board open in Mis pizarras; the plan gate is the teacher's.
                    val pizarraAlumno = state.pizarrasAlumno.firstOrNull { it.curso == state.pizarraCurso }
                    if (state.isAlumnoReadOnly) {
                        if (pizarraAlumno == null) Text("Abrí una pizarra desde Mis pizarras.")
                        else EvaluativosAlumnoView(pizarraAlumno.id, model.claveSesionEvaluativos)
                    } else if (state.isProcessingSubscription && !state.suscripcion.evaluativosMultipleHabilitados) {
                        // Fills the width so the loading state spans the section.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else if (!state.suscripcion.evaluativosMultipleHabilitados) {
                        // Without the feature enabled, offer the way to the subscription section instead.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Shown whenever the feature is off and no subscription is being
                            // processed.
                            Text("Necesitás una suscripción activa para crear y gestionar evaluativos de opción múltiple.")
                            // Navigates through the model rather than local state, so the section
                            // change goes through selectSection.
                            Button(onClick = { model.selectSection(DashboardSection.SUSCRIPCION) }) { Text("Ver suscripción") }
                        }
                    } else if (cursoEvaluativos == null || !materiaElegida) {
                        // Reached when the feature is on but there is no resolved course or no
                        // chosen subject.
                        Text("Elegí un curso y una materia desde Inicio.")
                    } else {
                        // Restarts the evaluations view with fresh state when the user, the course
                        // or the subject changes.
                        key(state.uid, cursoEvaluativos, state.activeMateria) {
                            // Only the course and the subject are passed. The view gets no model
                            // or callbacks from here.
                            EvaluativosDocenteView(cursoEvaluativos, state.activeMateria)
                        }
                    }
                }

                DashboardSection.MAS -> SeccionMas(state, model, pendingConfirmation)
                DashboardSection.MI_CUENTA -> SeccionMiCuenta(state, model)
                // The subscription screen shows billing state and payment history.
                DashboardSection.SUSCRIPCION -> {
                    // onRefresh always passes true. Cancelling the automatic debit is confirmed as
                    // destructive. misPagos.value is read here, so changes to the payment history
                    // recompose this call. Subscribing forwards the email and the view's onOpen
                    // callback to the model unchanged.
                    SuscripcionSectionView(
                        docenteEmail = state.docenteEmail,
                        suscripcion = state.suscripcion,
                        procesandoSuscripcion = state.isProcessingSubscription,
                        onSubscribe = { email, onOpen -> model.startMercadoPagoSubscription(email, onOpen) },
                        onRefresh = { model.refreshSubscriptionState(true) },
                        onCancel = {
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Cancelar débito automático",
                                    message = "¿Querés cancelar el débito automático mensual en Mercado Pago?",
                                    confirmLabel = "Cancelar débito automático",
                                    isDestructive = true
                                ) { model.cancelMercadoPagoSubscription() }
                        },
                        misPagos = misPagos.value,
                        onCargarMisPagos = model::cargarMisPagos,
                        onPedirDevolucion = model::pedirDevolucion
                    )
                }

                DashboardSection.SUGERENCIAS -> SeccionSugerencias(state, model, context)
            }
}

// CalificacionesSectionView and AsistenciaSectionView are in CalificacionesSecciones.kt,
// AlumnosSectionView in VinculosPlanillaSeccion.kt.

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


/*
 * Compose cells for a table (header, data, and a DNI cell that shows "S/D" as a bordered pill
 * chip), plus date helpers that turn today's local date into a UTC-midnight instant and format UTC
 * millis with the es-AR locale. The two date helpers work as a pair: formatting in UTC undoes the
 * UTC-midnight encoding, so the day shown is the device's local calendar day.
 */

@Composable
internal fun HeaderCell(
    text: String,
    width: Dp,
    align: TextAlign = TextAlign.Center,
    bgColor: Color = Nandu900
) {
    Box(
        Modifier
            .width(width)
            .background(bgColor)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = if (align == TextAlign.Start) Alignment.CenterStart else Alignment.Center
    ) {
        Text(
            text,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            textAlign = align
        )
    }
}

@Composable
internal fun DataCell(
    text: String,
    width: Dp,
    bgColor: Color = Color.Transparent,
    textColor: Color = Nandu950,
    modifier: Modifier = Modifier
) {
    Box(
        modifier
            .width(width)
            .background(bgColor)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun DniCell(dni: String, width: Dp) {
    // Only the exact string "S/D" gets the chip; any other value, empty included, renders as plain
    // text.
    val isSd = dni == "S/D"
    Box(
        Modifier.width(width).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isSd) {
            // A 999.dp radius exceeds half of any chip height, which gives fully rounded ends.
            val chipShape = RoundedCornerShape(999.dp)
            Surface(
                modifier = Modifier.border(1.dp, Nandu400, chipShape),
                shape = chipShape,
                color = Nandu50
            ) {
                Text(
                    "S/D",
                    color = Nandu700,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                )
            }
        } else {
            Text(dni, color = Nandu700, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Today's local calendar date, expressed as midnight UTC in millis.
internal fun todayUtcMidnightMillis(): Long {
    val local = Calendar.getInstance()
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // Clearing zeroes the hour, minute, second and millisecond that getInstance filled from
        // the current time, so March 5 local becomes March 5 00:00 UTC.
        clear()
        set(
            local.get(Calendar.YEAR),
            local.get(Calendar.MONTH),
            local.get(Calendar.DAY_OF_MONTH)
        )
    }
    return utc.timeInMillis
}

internal fun formatUtcMillis(utcMillis: Long, pattern: String): String {
    // A new formatter is created on every call, so no SimpleDateFormat instance is shared between
    // callers.
    val sdf = SimpleDateFormat(pattern, Locale.forLanguageTag("es-AR")).apply {
        // Formatting in UTC keeps the encoded day; in UTC-3, midnight UTC falls at 21:00 the
        // previous day.
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return sdf.format(Date(utcMillis))
}

/*
 * Runs a one-student-at-a-time attendance pass over the roster in the dashboard state. The cursor,
 * a finished flag and the marks, keyed by student id, all live in saveable state tied to the date.
 * The system back gesture goes to the exit callback.
 */

/**
 * Restore casts each value back to String, so marks must be strings.
 */
private val MarcasAsistenciaSaver: Saver<Map<String, String>, Any> = mapSaver(
    save = { it.toMap() },
    restore = { raw -> raw.mapValues { it.value as String } },
)

@Composable
private fun TakeAttendanceMinimalScreen(
    state: XqDashboardState,
    dateKey: String,
    displayDate: String,
    isToday: Boolean,
    onOpenCalendar: () -> Unit,
    onRequestExit: (hasMarks: Boolean) -> Unit,
    onSaveAttendance: (String, String, Map<String, String>) -> Unit,
) {
    val students: List<AlumnoRecord> = state.alumnos
    // Keyed on date and roster size, so changing either resets the cursor to 0.
    val currentIndexState = rememberSaveable(dateKey, students.size) { mutableStateOf(0) }
    var currentIndex by currentIndexState
    val finishedState = rememberSaveable(dateKey) { mutableStateOf(false) }
    var finishedMarking by finishedState
    // Marks reset on a date change but survive a roster change.
    val marksState = rememberSaveable(dateKey, stateSaver = MarcasAsistenciaSaver) {
        mutableStateOf(emptyMap<String, String>())
    }
    var currentMarks by marksState
    // Tells the caller whether any mark would be lost.
    BackHandler { onRequestExit(currentMarks.isNotEmpty()) }

    // An empty roster gives bounds 0..0, so currentStudent is null.
    val boundedIndex = currentIndex.coerceIn(0, (students.size - 1).coerceAtLeast(0))
    val currentStudent = students.getOrNull(boundedIndex)

    // Records the mark for the current student and advances, or flags the end of the list
    fun mark(mark: String) {
        // Marking an empty roster does nothing.
        currentStudent ?: return
        currentMarks = currentMarks + (currentStudent.id to mark)
        // With 3 students, marking index 2 sets finishedMarking instead of advancing.
        if (boundedIndex < students.lastIndex) {
            currentIndex = boundedIndex + 1
        } else {
            finishedMarking = true
        }
    }

    // Fills the screen inside the system bars, with content aligned at the top center.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        TakeAttendanceMinimalScreenContent(
            students,
            boundedIndex,
            { marks -> onRequestExit(marks.isNotEmpty()) },
            marksState,
            onOpenCalendar,
            isToday,
            displayDate,
            finishedState,
            state,
            currentStudent,
            dateKey,
            currentIndexState,
            onSaveAttendance,
            ::mark,
        )
    }
}

/*
 * Small helpers that read `State` values and assign `MutableState` values, so callers touch each
 * state holder through one named function. The attendance helpers work on one shared marks holder. `advanceOrFinish` walks an
 * index through the student list and sets a finished flag at the end. `submitMark` passes the
 * current marks along with each submitted student and status.
 */

/**
 * Reading `.value` during composition subscribes the caller, so it recomposes when the holder
 * changes.
 */
private fun readDashboardState(state: State<XqDashboardState?>): XqDashboardState? = state.value

private fun readLockState(state: State<EstadoBloqueo>) = state.value

private fun readHuellaAccount(state: State<CuentaConHuella?>) = state.value

private fun readPedidoFirma(state: State<PedidoFirma?>) = state.value

private fun readEstadoInformacion(state: State<EstadoInformacion>) = state.value

/**
 * Assigning `.value` triggers recomposition in readers of this holder, and passing null clears the
 * pending confirmation.
 */
private fun setPendingConfirmation(state: MutableState<PendingConfirmation?>, confirmation: PendingConfirmation?) {
    state.value = confirmation
}

private fun setAltaFlotante(state: MutableState<AltaFlotante?>, flotante: AltaFlotante?) {
    state.value = flotante
}

private fun setTextValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEstadoCalendario(state: State<EstadoCalendario>) = state.value

private fun setFormularioCalendario(state: MutableState<FormularioCalendario>, calendario: FormularioCalendario) {
    state.value = calendario
}

/**
 * The primary and secondary setters have identical bodies, so which edit slot changes depends only
 * on the holder the caller passes.
 */
private fun setEvaluativoEditPrimary(state: MutableState<EdicionEvaluativo?>, evaluativo: EdicionEvaluativo?) {
    state.value = evaluativo
}

private fun setEvaluativoEditSecondary(state: MutableState<EdicionEvaluativo?>, evaluativo: EdicionEvaluativo?) {
    state.value = evaluativo
}

private fun readMisPagos(state: State<MisPagosEstado>) = state.value

/**
 * A null pair clears the stored value.
 */
private fun setCalificacionPair(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    state.value = pair
}

private fun setAsistenciaFirst(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAsistenciaSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentMarks(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun currentMarks(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun setAttendanceIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun setAttendanceFinished(state: MutableState<Boolean>, finished: Boolean) {
    state.value = finished
}

/**
 * Sends true only when the marks map from `currentMarks` has at least one entry, e.g. `{"Ana" to
 * "P"}` gives true and an empty map gives false.
 */
private fun reportHasSelection(onChange: (Boolean) -> Unit, marks: MutableState<Map<String, String>>) {
    onChange(currentMarks(marks).isNotEmpty())
}

/**
 * With three students `lastIndex` is 2, so index 0 or 1 advances to the next index and index 2
 * sets the finished flag instead. With an empty list `lastIndex` is -1, so any index of 0 or more
 * goes straight to finished.
 */
private fun advanceOrFinish(
    index: Int,
    students: List<String>,
    idx: MutableState<Int>,
    isFinished: MutableState<Boolean>
) {
    if (index < students.lastIndex) setAttendanceIndex(idx, index + 1) else setAttendanceFinished(isFinished, true)
}

/**
 * Forwards its arguments unchanged to `submitMark`.
 */
private fun submitMarkFromRow(
    onSubmit: (String, String, Map<String, String>) -> Unit,
    selectedStudent: String,
    status: String,
    marks: MutableState<Map<String, String>>
) {
    submitMark(onSubmit, selectedStudent, status, marks)
}

/**
 * The marks map is read when the call happens, so marks set just before the call are included.
 */
private fun submitMark(
    onSubmit: (String, String, Map<String, String>) -> Unit,
    student: String,
    status: String,
    marks: MutableState<Map<String, String>>
) {
    onSubmit(student, status, currentMarks(marks))
}

// Save side of the attendance marks saver: the marks map is stored as-is.
private fun SaverScope.marcasAsistenciaSaverMap(
    marks: Map<String, String>,
): Map<String, Any?> = marks

// The calendar form dialog of XqDashboardScreen.
@Composable
internal fun DialogoCalendarioPendiente(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    formularioCalendarioState: MutableState<FormularioCalendario?>,
    calendarioState: EstadoCalendario,
) {
    var formularioCalendario by formularioCalendarioState
    // Saving passes onError for failures and a success callback. The guardando flag from the
    // calendar state is passed into the dialog during a save.
    formularioCalendario?.let { form ->
        FormularioCalendarioDialog(
            form,
            viewModel.cursosDelCalendario(state),
            viewModel::etiquetaDeCurso,
            viewModel::asignaturasDeCurso,
            state.puedeCompartirRecursos,
            calendarioState.guardando,
            { formularioCalendario = null },
        ) { formulario, onError ->
            // Closed only from the success callback, so a failed save keeps the form and its
            // data.
            SaveCalendarFormulario(viewModel, formularioCalendarioState, formulario, onError)
        }
    }
}


                // The calendar is started per user, and every date removal is confirmed.
// Branch CALENDARIO of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionCalendario(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    formularioCalendario: MutableState<FormularioCalendario?>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    estadoCalendario: State<EstadoCalendario>,
) {
                    // Captured once so the effect key and the user it depends on are the same
                    // value.
                    val docenteCalendarioUid = state.uid

                    // Keyed only on the user id, so changing the course does not rerun
                    // iniciarCalendario. Only entering the section or a change of user does.
                    LaunchedEffect(docenteCalendarioUid) {
                        // Runs inside the effect's coroutine, which is cancelled when the section
                        // is left.
                        entrarAlCalendario(model)
                    }

                    // estadoCalendario.value is read here, so calendar changes recompose this
                    // call. alEditarElemento calls cursosDelCalendario again at click time, so the
                    // form is filled with the course list current at that moment. Adding, editing,
                    // batch deletion and general-date updates go straight to model.calendario with
                    // no confirmation. The general flag of an item picks which audience the
                    // removal message names.
                    CalendarioSectionView(
                        estado = estadoCalendario.value,
                        cursos = model.cursosDelCalendario(state),
                        etiqueta = model::etiquetaDeCurso,
                        esAlumno = state.isAlumnoReadOnly,
                        puedeEditar = puedeGestionar,
                        ahora = model.horaServidor(rememberMinuteClock()),
                        onFiltrar = FiltrarCalendario(model.calendario),
                        onElegirDia = ElegirDiaCalendario(model.calendario),
                        onCambiarMes = CambiarMesCalendario(model.calendario),
                        onHoy = IrAHoyCalendario(model.calendario),
                        onActualizar = CargarCalendario(model.calendario),
                        onVerClases = VerClasesEnCalendario(model),
                        onEditar = { elemento ->
                            val cursos = model.cursosDelCalendario(state)
                            formularioCalendario.value = FormularioCalendario.de(elemento, cursos)
                        },
                        onEliminar = { elemento ->
                            // Removing a date always asks for confirmation because students stop seeing it.
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Eliminar fecha",
                                    message = "¿Querés eliminar «${elemento.titulo}» del calendario? ${
                                        if (elemento.general) "Dejan de verla los alumnos de todos tus cursos."
                                        else "Dejan de verla los alumnos del curso."
                                    }",
                                    confirmLabel = "Eliminar",
                                    isDestructive = true
                                ) { model.eliminarFechaCalendario(elemento) }
                        },
                        onAbrirTrabajo = AbrirTrabajoDesdeCalendario(model),
                        onAbrirClase = AbrirClaseDesdeCalendario(model),
                    )
}

                // The board for the selected course. pizarraCargada gates every value read from
                // state: until it is true, messages and scheduled posts are empty lists, the error
                // is null, there is no next page and the view shows loading.
// Branch PIZARRA of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionPizarra(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    pizarraCargada: Boolean,
    cursoSeleccionado: CursoDestinoOption?,
    publicacionFormVisible: MutableState<Boolean>,
    context: Context,
    pendingConfirmation: MutableState<PendingConfirmation?>,
) {
                    // Passed so the view can compare each message with the current teacher.
                    val docenteUid = state.uid
                    // hayMasMensajes needs both the loaded flag and a non-null cursor, so a null
                    // cursor ends paging. Topic subscription calls get the Android context.
                    // Deleting a post is confirmed, while reloading and loading more are not. The
                    // informacion slot returns early and draws nothing when no course is selected.
                    // It collects model.informacion.estado and starts that flow from an effect
                    // keyed on the user and the course.
                    PizarraSectionView(
                        uid = docenteUid,
                        curso = cursoSeleccionado,
                        posts = if (pizarraCargada) state.publicacionesPizarra else emptyList(),
                        subscribedTopics = state.subscribedCourseTopics,
                        isLoading = !pizarraCargada || state.isLoadingPizarra,
                        error = pizarraCargada.let { ready -> if (ready) state.pizarraError else null },
                        hasMore = pizarraCargada && state.pizarraCursor != null,
                        isPublishing = state.isPublishingMessage,
                        canPublish = puedeGestionar,
                        formularioAbierto = publicacionFormVisible.value,
                        onCerrarFormulario = { publicacionFormVisible.value = false },
                        onLoad = { curso, loadMore -> model.loadPizarra(curso, loadMore) },
                        onRefreshSubscriptions = { model.refreshSubscribedTopics(context) },
                        onToggleSubscription = { curso, suscribirse ->
                            model.toggleCourseFcmSubscription(context, curso, suscribirse)
                        },
                        onPublish = { titulo, cuerpo, curso, publicarEn, onSuccess ->
                            model.publishCourseMessage(titulo, cuerpo, curso, publicarEn, onSuccess)
                        },
                        onDelete = { mensajeId ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Eliminar publicación",
                                    message = "¿Querés eliminar esta publicación de la pizarra del curso?",
                                    confirmLabel = "Eliminar",
                                    isDestructive = true
                                ) { model.deleteCourseMessage(mensajeId) }
                        },
                        informacion = {
                            val curso = cursoSeleccionado ?: return@PizarraSectionView
                            val informacion by model.informacion.estado.collectAsState()

                            LaunchedEffect(state.uid, curso) { mostrarInformacionCurso(model, state, curso) }

                            InformacionPizarraSeccion(
                                estado = informacion,
                                curso = curso,
                                esAlumno = false,
                                puedeGestionar = puedeGestionar,
                                asignaturasDocente = model.asignaturasDeCurso(curso),
                                acciones = model.accionesInformacion
                            )
                        },
                        programados = if (pizarraCargada) state.mensajesProgramados else emptyList(),
                        errorProgramados = pizarraCargada && state.errorProgramados,
                        programadoEnProceso = state.programadoEnProceso,
                        onProgramado = { mensaje, accion, cuando ->
                            if (accion == "reprogramar") {
                                // Rescheduling needs no confirmation and is the only path that
                                // forwards the chosen time.
                                model.gestionarProgramado(mensaje.id, accion, cuando)
                            } else {
                                // Every action other than "reprogramar" and "eliminar" gets the
                                // publish-now wording and a non-destructive dialog.
                                val eliminar = accion == "eliminar"
                                // The confirmed action always passes null for the time, since
                                // deleting and publishing now don't use one.
                                pendingConfirmation.value =
                                    PendingConfirmation(
                                        title = if (eliminar) "Eliminar mensaje programado" else "Publicar ahora",
                                        message = if (eliminar) {
                                            "El mensaje no se va a publicar."
                                        } else {
                                            "El mensaje se publica en la pizarra y se avisa a sus alumnos."
                                        },
                                        confirmLabel = if (eliminar) "Eliminar" else "Publicar",
                                        isDestructive = eliminar
                                    ) { model.gestionarProgramado(mensaje.id, accion, null) }
                            }
                        }
                    )
}

                // Direct messages, with the notification inbox drawn inside them through the
                // bandeja slot.
// Branch MENSAJES of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionMensajes(
    state: XqDashboardState,
    model: MainScreenViewModel,
    mensajeDirectoFormVisible: MutableState<Boolean>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
) {
                    // Passed so the view can compare each conversation with the current teacher.
                    val docenteUid = state.uid
                    // invitacionesPendientes counts only notifications whose leida is false. In
                    // the inbox, accepting compares modo with ShareMode.COLABORATIVO.key to choose
                    // between the collaborate and copy messages. Both accept and reject name the
                    // sender by fromNombre, then fromEmail, then "este docente". Accepting and
                    // rejecting are confirmed, while marking one notification read, marking all
                    // read and deleting go straight to the model.
                    MensajesDirectosSectionView(
                        uid = docenteUid,
                        messages = state.mensajesDirectos,
                        isSending = state.isSendingDirectMessage,
                        unreadAvisos = state.notificaciones.count { !it.leida },
                        isAlumno = state.isAlumnoReadOnly,
                        formularioAbierto = mensajeDirectoFormVisible.value,
                        onFormularioChange = { mensajeDirectoFormVisible.value = it },
                        onSend = { email, asunto, cuerpo, onSuccess -> model.sendDirectMessage(email, asunto, cuerpo, onSuccess) },
                        docentesHabilitados = model.docentesHabilitados(),
                        onSendAlumno = { docenteUid, asunto, cuerpo, onSuccess ->
                            model.sendMessageToDocente(docenteUid, asunto, cuerpo, onSuccess)
                        },
                        onRead = { model.markDirectMessageRead(it) },
                        onDelete = { model.deleteDirectMessage(it) },
                        avisosContent = {
                            val notificaciones = state.notificaciones
                            val procesando = state.processingNotificationId

                            NotificacionesSectionView(
                                notificaciones = notificaciones,
                                processingId = procesando,
                                onAccept = { notificacion ->
                                    val colaborativo = notificacion.modo == ShareMode.COLABORATIVO.key

                                    // Collaborative invitations share the same data; any other mode copies the resources.
                                    val quien = notificacion.fromNombre ?: notificacion.fromEmail ?: "este docente"
                                    val mensaje = if (colaborativo) {
                                        "¿Aceptas colaborar con $quien? Ambos verán y editarán los mismos datos.\n\n${notificacion.mensaje}"
                                    } else {
                                        "¿Deseas copiar a tu cuenta los recursos compartidos por $quien?\n\n${notificacion.mensaje}"
                                    }
                                    pendingConfirmation.value =
                                        PendingConfirmation(
                                            title = "Aceptar recursos compartidos",
                                            message = mensaje,
                                            confirmLabel = "Aceptar"
                                        ) { model.acceptInvitation(notificacion) }
                                },
                                onReject = { notificacion ->
                                    val quien = notificacion.fromNombre ?: notificacion.fromEmail ?: "este docente"
                                    pendingConfirmation.value =
                                        PendingConfirmation(
                                            title = "Rechazar invitación",
                                            message = "¿Deseas rechazar los recursos compartidos por $quien?",
                                            confirmLabel = "Rechazar",
                                            isDestructive = true
                                        ) { model.rejectInvitation(notificacion) }
                                },
                                onMarkRead = { model.markNotificationRead(it.id) },
                                onDelete = { model.deleteNotification(it.id) },
                                onMarkAllRead = { model.markAllNotificationsRead() }
                            )
                        }
                    )
}

                // The student list shows the spreadsheet rows for the active course, each with its
                // account link status, and routes every link change through a confirmation dialog.
// Branch ALUMNOS of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionAlumnos(
    state: XqDashboardState,
    model: MainScreenViewModel,
    pendingConfirmation: MutableState<PendingConfirmation?>,
) {
                    // Builds the course from the active institution, shift and division. The same
                    // value keys the load effect and filters the loaded rows, so both rely on
                    // CursoDestinoOption equality.
                    val curso = CursoDestinoOption(
                        state.activeInstitucion,
                        state.activeTurno,
                        state.activeDivision
                    )
                    // Restarts when the user or the course changes, and also on every return to
                    // this section, since leaving it disposes the effect.
                    LaunchedEffect(state.uid, curso) {
                        // Passes true, the same argument the onVincular retry uses, so the first
                        // load and a manual reload make the same call.
                        model.cargarVinculosPlanilla(true)
                    }
                    // Rows load asynchronously and may still belong to the previous course. For
                    // example, after switching from course A to course B, vinculosPlanilla still
                    // holds A's rows until B's load finishes, so takeIf yields null and the list
                    // is empty instead of showing A's students. A null vinculosPlanilla also gives
                    // an empty list.
                    val filas = state.vinculosPlanilla?.takeIf { it.curso == curso }?.filas.orEmpty()
                    // Recomputed on every recomposition of this branch. The calificaciones and
                    // asistencia branches make the same call, so all three sections show the same
                    // order numbers.
                    val numeros = model.numerosDeOrden()
                    // onEditar and onVincular call the model directly. Confirming a match,
                    // discarding it and unlinking only store a PendingConfirmation that holds the
                    // model call.
                    AlumnosSectionView(
                        state = state,
                        vinculos = filas,
                        numeros = numeros,
                        onSearchChange = model::updateSearchQuery,
                        onActualizarVinculos = { model.cargarVinculosPlanilla(true) },
                        onVincular = { fila ->
                            val porNombre = fila.coincidencia == "nombre"
                            val mensaje = buildString {
                                // The message is built from optional sentences. For example, a
                                // name match with a different DNI and an auto-added row becomes:
                                // the base question, the name warning, the DNI notice, the
                                // data-kept notice, then the row-removal notice. That is five
                                // sentences, and the title also switches to the name-match
                                // wording.
                                append("¿Querés vincular la cuenta de ${fila.nombre} a esta fila?")
                                // A match whose coincidencia is exactly "nombre" is treated as a
                                // name match. Any other value skips this warning and keeps the
                                // generic title.
                                if (porNombre) append(" La coincidencia es por apellido y nombre. Confirmá que sea la misma persona.")
                                // Informs the user that the two different DNIs are both kept.
                                // Nothing here changes which DNI is stored.
                                if (fila.dniDistinto) append(" Los DNI de la cuenta y de la planilla son distintos y cada uno se conserva.")
                                // Always appended, so every link confirmation says the spreadsheet
                                // data is kept.
                                append(" Se conservan las notas, las asistencias y los demás datos de la planilla.")
                                // Added only when the row has quitaAlta set, so the user is told
                                // in advance that the extra row goes away.
                                if (fila.quitaAlta) append(" Se quita la fila que se agregó sola cuando se unió, que no tiene notas ni asistencias.")
                            }
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = if (porNombre) "Confirmar coincidencia por nombre" else "Vincular cuenta del alumno",
                                    message = mensaje,
                                    confirmLabel = "Vincular"
                                ) { model.vincularAlumnoPlanilla(fila) }
                        },
                        onOtraPersona = { fila ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Es otra persona",
                                    message = "¿La cuenta de ${fila.nombre} es de otra persona, con el mismo apellido y nombre? No se vuelve a sugerir y, si cargó su DNI y todavía no figura en la lista, se agrega como un alumno nuevo.",
                                    confirmLabel = "Es otra persona"
                                ) { model.descartarCoincidenciaPlanilla(fila) }
                        },
                        onDesvincular = { fila ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Desvincular cuenta",
                                    message = "¿Querés desvincular de esta fila a ${fila.nombre}? La fila conserva las notas y las asistencias, y después se puede vincular a otra cuenta.",
                                    confirmLabel = "Desvincular",
                                    isDestructive = true
                                ) { model.desvincularAlumnoPlanilla(fila) }
                        }
                    )
}

                // The more menu navigates to other sections and offers sign-out.
// Branch MAS of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionMas(
    state: XqDashboardState,
    model: MainScreenViewModel,
    pendingConfirmation: MutableState<PendingConfirmation?>,
) {
                    // Navigation calls selectSection directly, while sign-out is confirmed as a
                    // destructive action first.
                    MasSectionView(
                        state = state,
                        onAbrir = { model.selectSection(it) },
                        onCerrarSesion = {
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Cerrar sesión",
                                    message = "¿Querés cerrar la sesión en este celular?",
                                    confirmLabel = "Cerrar sesión",
                                    isDestructive = true
                                ) { model.signOut() }
                        }
                    )
}

                // Account settings map each save action straight to a model method.
// Branch MI_CUENTA of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionMiCuenta(
    state: XqDashboardState,
    model: MainScreenViewModel,
) {
                    // None of these actions asks for confirmation here, including the password
                    // change.
                    MiCuentaSectionView(
                        state = state,
                        onGuardar = model::guardarDatosPerfil,
                        onGuardarFoto = model::guardarFotoPerfil,
                        onVerificarCorreo = model::enviarCorreoVerificacion,
                        onComprobarCorreo = model::comprobarCorreoVerificado,
                        onCargarSesiones = model::cargarSesionesAbiertas,
                        onCerrarSesion = model::cerrarSesionAbierta
                    )
}

                // The suggestions form with screenshot attachments.
// Branch SUGERENCIAS of the section table (XqDashboardScaffold, MainScreen.kt).
@Composable
internal fun SeccionSugerencias(
    state: XqDashboardState,
    model: MainScreenViewModel,
    context: Context,
) {
                    // Adding a screenshot passes the Android context along with its URI, while
                    // removing one needs only the model. onEnviar hands enviarSugerencia a
                    // completion block, so the form is cleared and the screen left only when the
                    // model calls that block.
                    SugerenciasSectionView(
                        state = state,
                        onAgregarCaptura = { uri ->
                            model.agregarCapturaSugerencia(context, uri)
                        },
                        onQuitarCaptura = model::quitarCapturaSugerencia,
                        onEnviar = { categoria, descripcion, mensajeConComillas, limpiar ->
                            model.enviarSugerencia(categoria, descripcion, mensajeConComillas) {
                                // Clears the form before leaving, so its contents do not carry
                                // over if the user comes back.
                                limpiar()
                                // Runs after clearing, inside the same completion block.
                                model.navigateBack()
                            }
                        }
                    )
}
