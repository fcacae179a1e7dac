/*
 * Renders the main dashboard from a state snapshot and a view model. Remembered local flags decide
 * which dialog or full-screen editor is open, and user actions either go straight to the view
 * model or become a PendingConfirmation that runs only when confirmed. Each recomposition runs the
 * effects first, then composes the overlay dialogs. After that it shows either a full-screen
 * editor (grade entry or attendance), which returns early, or the Scaffold with its top bar,
 * bottom bar, floating action and DashboardContent. DashboardContent receives setters for the same
 * flags, so inline forms and dialogs share one source of truth.
 */
package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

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
    var showColumns by remember { mutableStateOf(false) }
    var pendingConfirmation by remember { mutableStateOf<PendingConfirmation?>(null) }
    // While true, the attendance screen replaces the whole dashboard (see the early return below),
    // and back navigation is disabled.
    var tomandoAsistencia by rememberSaveable(state.uid) { mutableStateOf(false) }
    // Milliseconds at UTC midnight; this value seeds the date picker and is formatted into both
    // the attendance key and its label.
    var attendanceDate by rememberSaveable(state.uid) { mutableStateOf(todayUtcMidnightMillis()) }
    var showDatePicker by rememberSaveable(state.uid) { mutableStateOf(false) }
    var altaFlotante by remember { mutableStateOf<AltaFlotante?>(null) }
    var gradoARenombrar by remember { mutableStateOf<String?>(null) }
    // Computed only in the PIZARRA section; elsewhere it is null, which also hides the Publicar
    // action and blanks the Pizarra subtitle.
    val cursoPizarra = if (state.activeSection == DashboardSection.PIZARRA) {
        viewModel.cursoParaPizarra(state)
    } else null
    // Null never forces the form; it is forced only when the resolved course equals
    // state.pizarraCurso.
    val forzarFormularioPizarra = cursoPizarra != null && cursoPizarra == state.pizarraCurso
    // Also keyed on cursoPizarra, so switching to another course closes an open Pizarra form.
    var formularioPizarra by remember(state.uid, cursoPizarra) { mutableStateOf(false) }
    var formularioMensaje by remember(state.uid) { mutableStateOf(false) }
    var formularioDocumentos by remember(state.uid) { mutableStateOf(false) }
    val calendarioState by viewModel.calendario.estado.collectAsState()
    var formularioCalendario by remember(state.uid) { mutableStateOf<FormularioCalendario?>(null) }
    var showDatosEvaluativo by remember(state.uid) { mutableStateOf(false) }
    // A non-null value opens CargaNotasScreen in place of the dashboard; a null id inside it means
    // a not-yet-saved evaluativo.
    var evaluativoEdit by remember(state.uid) { mutableStateOf<EdicionEvaluativo?>(null) }
    // Last saved version of the evaluativo being edited, used to detect unsaved changes.
    var evaluativoGuardado by remember(state.uid) { mutableStateOf<EdicionEvaluativo?>(null) }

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

    val misPagos by viewModel.misPagos.collectAsState()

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
            viewModel.guardarEvento(formulario, onError) {
                // Closed only from the success callback, so a failed save keeps the form and its
                // data.
                formularioCalendario = null
            }
        }
    }

    // The rename request is sent and the dialog closes straight away, whatever the outcome.
    gradoARenombrar?.let { grado ->
        RenombrarGradoDialog(
            grado,
            { gradoARenombrar = null },
        ) { nuevoNombre ->
            viewModel.renombrarGrado(grado, nuevoNombre)
            gradoARenombrar = null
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
            { notas, cantidad ->
                pendingConfirmation = PendingConfirmation(
                    "Guardar notas",
                    "¿Deseas guardar las notas de $cantidad alumno(s)?",
                    "Guardar",
                ) {
                    // Saving and closing happen together only after the user confirms; cancelling
                    // keeps the editor open.
                    viewModel.guardarEvaluativo(edicion, notas)
                    evaluativoEdit = null
                }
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
                    dia = calendarioState.dia,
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

    // DashboardContent gets setters for the local flags. onEditarEvaluativo stores the same value
    // as both the edit and the saved baseline, so an untouched evaluativo counts as unchanged on
    // exit.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            DashboardTopBar(title, subtitle, state, viewModel) { showColumns = true }
        },
        bottomBar = {
            if (!isWide) {
                // The bottom bar appears only on narrow screens.
                DashboardBottomBar(state, viewModel)
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            accionFlotante?.let { accion ->
                ExtendedFloatingActionButton(
                    text = { Text(accion.texto) },
                    icon = { Icon(accion.icono, contentDescription = null) },
                    onClick = accion.onClick,
                )
            }
        },
        containerColor = Color.White,
    ) { paddingValues ->
        DashboardContent(
            paddingValues = paddingValues,
            isWide = isWide,
            state = state,
            viewModel = viewModel,
            context = context,
            puedeEditar = puedeEditar,
            hasTreeSelection = hasTreeSelection,
            cursoPizarra = cursoPizarra,
            forzarFormularioPizarra = forzarFormularioPizarra,
            formularioPizarra = formularioPizarra,
            onFormularioPizarra = { formularioPizarra = it },
            formularioMensaje = formularioMensaje,
            onFormularioMensaje = { formularioMensaje = it },
            formularioDocumentos = formularioDocumentos,
            onFormularioDocumentos = { formularioDocumentos = it },
            calendarioState = calendarioState,
            misPagos = misPagos,
            onEditarEvento = { formularioCalendario = it },
            onAlta = { altaFlotante = it },
            onRenombrarGrado = { gradoARenombrar = it },
            onConfirmar = { pendingConfirmation = it },
            attendanceDate = attendanceDate,
            onTomarAsistencia = { tomandoAsistencia = true },
            onAbrirSelectorFecha = { showDatePicker = true },
            onEditarEvaluativo = { edicionEvaluativo ->
                evaluativoGuardado = edicionEvaluativo
                evaluativoEdit = edicionEvaluativo
            },
        )
    }
}
