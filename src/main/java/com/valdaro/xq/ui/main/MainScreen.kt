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

    // Parked until issue 14: DialogosCompartirPendientes (SeccionesPendientes.kt).

    // Toggles and presets go straight to the view model; only the dialog's visibility is local.
    if (showColumns) {
        ColumnsVisibilityDialog(
            state.columnConfig,
            { viewModel.toggleColumn(it) },
            { viewModel.setColumnPreset(it) },
            { showColumns = false },
        )
    }

    // Parked until issue 7: DialogosAltaPendientes (SeccionesPendientes.kt).

    // Parked until issue 13: DialogoCalendarioPendiente (SeccionesPendientes.kt).

    // Parked until issue 7: DialogoRenombrarGradoPendiente (SeccionesPendientes.kt).

    // Shared by the evaluativo dialogs, the grade screen and the subtitles of several sections.
    val cursoActivoDesc = "${state.activeDivision} · Turno ${state.activeTurno} · ${state.activeMateria}"
    // Parked until issue 8: DialogoDatosEvaluativoPendiente (SeccionesPendientes.kt).

    // Parked until issue 8: EditorNotasPendiente (SeccionesPendientes.kt).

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
                // Sections whose views do not build yet show only their title; each branch waits in
                // ui/main/SeccionesPendientes.kt under the holding function named on its line.
                DashboardSection.ALUMNOS -> Text(state.activeSection.title) // parked: SeccionAlumnos(state, model, pendingConfirmation), SeccionesPendientes.kt
                DashboardSection.CALIFICACIONES -> Text(state.activeSection.title) // parked: SeccionCalificaciones(state, model, puedeGestionar, materiaElegida, edicionEvaluativo, evaluativoSeleccionado), SeccionesPendientes.kt
                DashboardSection.ASISTENCIA -> Text(state.activeSection.title) // parked: SeccionAsistencia(state, model, asistenciaDatePickerVisible, importarAsistenciaVisible, pendingConfirmation, fechaAsistencia), SeccionesPendientes.kt
                DashboardSection.CALENDARIO -> Text(state.activeSection.title) // parked: SeccionCalendario(state, model, puedeGestionar, formularioCalendario, pendingConfirmation, estadoCalendario), SeccionesPendientes.kt
                DashboardSection.INICIO -> Text(state.activeSection.title) // parked: SeccionInicio(state, model, puedeGestionar, esAdmin, altaFlotante), SeccionesPendientes.kt
                DashboardSection.MATERIAS -> Text(state.activeSection.title) // parked: SeccionMaterias(state, model, puedeGestionar, altaFlotante), SeccionesPendientes.kt
                DashboardSection.TURNOS -> Text(state.activeSection.title) // parked: SeccionTurnos(state, model, puedeGestionar, altaFlotante), SeccionesPendientes.kt
                DashboardSection.DIVISIONES -> Text(state.activeSection.title) // parked: SeccionDivisiones(state, model, puedeGestionar, altaFlotante, textoDivision), SeccionesPendientes.kt
                DashboardSection.PIZARRA -> Text(state.activeSection.title) // parked: SeccionPizarra(state, model, puedeGestionar, pizarraCargada, cursoSeleccionado, publicacionFormVisible, context, pendingConfirmation), SeccionesPendientes.kt
                DashboardSection.MENSAJES -> Text(state.activeSection.title) // parked: SeccionMensajes(state, model, mensajeDirectoFormVisible, pendingConfirmation), SeccionesPendientes.kt
                DashboardSection.DOCUMENTOS -> Text(state.activeSection.title) // parked: SeccionDocumentos(state, model, documentoFormVisible), SeccionesPendientes.kt
                DashboardSection.CURSO -> Text(state.activeSection.title) // parked: SeccionCurso(state, model), SeccionesPendientes.kt
                DashboardSection.EVALUATIVOS_MULTIPLE -> Text(state.activeSection.title) // parked: SeccionEvaluativosMultiple(state, model, materiaElegida), SeccionesPendientes.kt
                DashboardSection.MAS -> Text(state.activeSection.title) // parked: SeccionMas(state, model, pendingConfirmation), SeccionesPendientes.kt
                DashboardSection.MI_CUENTA -> Text(state.activeSection.title) // parked: SeccionMiCuenta(state, model), SeccionesPendientes.kt
                DashboardSection.SUSCRIPCION -> Text(state.activeSection.title) // parked: SeccionSuscripcion(state, model, pendingConfirmation, misPagos), SeccionesPendientes.kt
                DashboardSection.SUGERENCIAS -> Text(state.activeSection.title) // parked: SeccionSugerencias(state, model, context), SeccionesPendientes.kt
            }
}

// CalificacionesSectionView and AsistenciaSectionView wait in CalificacionesSecciones.kt (issue 8),
// AlumnosSectionView in VinculosPlanillaSeccion.kt (issues 7 and 14).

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
private fun HeaderCell(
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
private fun DataCell(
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
private fun DniCell(dni: String, width: Dp) {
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
private fun todayUtcMidnightMillis(): Long {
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

private fun formatUtcMillis(utcMillis: Long, pattern: String): String {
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
    var currentIndex by rememberSaveable(dateKey, students.size) { mutableStateOf(0) }
    var finishedMarking by rememberSaveable(dateKey) { mutableStateOf(false) }
    // Marks reset on a date change but survive a roster change.
    var currentMarks by rememberSaveable(dateKey, stateSaver = MarcasAsistenciaSaver) {
        mutableStateOf(emptyMap<String, String>())
    }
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
