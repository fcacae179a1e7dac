// Holding file, out of the build (build-excluded.txt): code of MainScreen.kt whose views do not build yet.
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

// Parked from XqDashboardScreen (MainScreen.kt) until issue 14 builds the dialog it calls.
@Composable
internal fun DialogosCompartirPendientes(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
) {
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
}

// Parked from XqDashboardScreen (MainScreen.kt) until issue 7 builds the dialog it calls.
@Composable
internal fun DialogosAltaPendientes(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    altaFlotanteState: MutableState<AltaFlotante?>,
) {
    var altaFlotante by altaFlotanteState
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
}

// Parked from XqDashboardScreen (MainScreen.kt) until issue 13 builds the dialog it calls.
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

// Parked from XqDashboardScreen (MainScreen.kt) until issue 7 builds the dialog it calls.
@Composable
internal fun DialogoRenombrarGradoPendiente(
    viewModel: MainScreenViewModel,
    gradoARenombrarState: MutableState<String?>,
) {
    val gradoARenombrar by gradoARenombrarState
    // The rename request is sent and the dialog closes straight away, whatever the outcome.
    gradoARenombrar?.let { grado ->
        RenombrarGradoDialog(
            grado,
            { gradoARenombrar = null },
        ) { nuevoNombre ->
            RenameDivisionAction(viewModel, grado, gradoARenombrarState, nuevoNombre)
        }
    }
}

// Parked from XqDashboardScreen (MainScreen.kt) until issue 8 builds the dialog it calls.
@Composable
internal fun DialogoDatosEvaluativoPendiente(
    viewModel: MainScreenViewModel,
    cursoActivoDesc: String,
    showDatosEvaluativoState: MutableState<Boolean>,
    evaluativoEditState: MutableState<EdicionEvaluativo?>,
) {
    var showDatosEvaluativo by showDatosEvaluativoState
    var evaluativoEdit by evaluativoEditState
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
}

// Parked from XqDashboardScreen (MainScreen.kt) until issue 8 builds the dialog it calls.
// When restored, its `return` must again leave XqDashboardScreen, so the block goes back inline.
@Composable
internal fun EditorNotasPendiente(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    cursoActivoDesc: String,
    showDatosEvaluativoState: MutableState<Boolean>,
    evaluativoEditState: MutableState<EdicionEvaluativo?>,
    evaluativoGuardado: EdicionEvaluativo?,
    pendingConfirmationState: MutableState<PendingConfirmation?>,
) {
    var showDatosEvaluativo by showDatosEvaluativoState
    var evaluativoEdit by evaluativoEditState
    var pendingConfirmation by pendingConfirmationState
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
                    // keeps the editor open, and so does a failed save.
                    SaveEvaluativo(viewModel, edicion, notas, evaluativoEditState)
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
}

                // The student list shows the spreadsheet rows for the active course, each with its
                // account link status, and routes every link change through a confirmation dialog.
// Branch ALUMNOS of the section table (XqDashboardScaffold, MainScreen.kt), parked until issues 7 and 14 build their views.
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
                        alumnos = filas,
                        numeros = numeros,
                        onEditar = model::startEditAlumno,
                        onVincular = { model.cargarVinculosPlanilla(true) },
                        onConfirmarCoincidencia = { fila ->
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
                        onDescartar = { fila ->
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

                // Grades are shown per course and per subject. Editing is allowed only when the
                // user can manage and a subject is chosen.
// Branch CALIFICACIONES of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 8 builds its view.
@Composable
internal fun SeccionCalificaciones(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    materiaElegida: Boolean,
    edicionEvaluativo: MutableState<EdicionEvaluativo?>,
    evaluativoSeleccionado: MutableState<EdicionEvaluativo?>,
) {
                    // key throws away the whole grades subtree, including its remembered state,
                    // whenever the user, institution, shift, division or subject changes. Without
                    // it, in-progress state from one course could show up under another.
                    key(state.uid, state.activeInstitucion, state.activeTurno, state.activeDivision, state.activeMateria) {
                        // onEditar writes the same EdicionEvaluativo, built from the item's id,
                        // title, date and period, into both edicionEvaluativo and
                        // evaluativoSeleccionado. Deleting an item and changing the grade
                        // configuration go straight to the model with no confirmation.
                        CalificacionesSectionView(
                            alumnos = state.alumnos,
                            numeros = model.numerosDeOrden(),
                            columnConfig = state.columnConfig,
                            configuracionNotas = state.configuracionNotas,
                            evaluativos = model.evaluativosDelCurso(),
                            permitido = puedeGestionar && materiaElegida,
                            onEditar = { evaluativo ->
                                val edicion = EdicionEvaluativo(evaluativo.id, evaluativo.titulo, evaluativo.fecha, evaluativo.periodo)
                                edicionEvaluativo.value = edicion
                                evaluativoSeleccionado.value = edicion
                            },
                            onEliminar = model::deleteEvaluativo,
                            onActualizar = model::actualizarConfiguracion
                        )
                    }
}

                // Attendance is shown for the date held in fechaAsistencia, stored as epoch
                // milliseconds and read in UTC.
// Branch ASISTENCIA of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 8 builds its view.
@Composable
internal fun SeccionAsistencia(
    state: XqDashboardState,
    model: MainScreenViewModel,
    asistenciaDatePickerVisible: MutableState<Boolean>,
    importarAsistenciaVisible: MutableState<Boolean>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    fechaAsistencia: MutableState<Long>,
) {
                    // hoy is true only when the stored millis exactly equal today's UTC midnight,
                    // so a date stored at any other time of day never counts as today. The date
                    // button and the import button only open their dialogs, while the download
                    // runs at once. In the import confirmation, the message shows the trimmed
                    // token and "-" for a null percentage, while importCourseAttendanceSheet
                    // receives the token and percentage as given.
                    AsistenciaSectionView(
                        state = state,
                        numeros = model.numerosDeOrden(),
                        fecha = fechaAsistencia.value.formatUtcMillis("dd/MM/yyyy"),
                        hoy = fechaAsistencia.value == todayUtcMidnightMillis(),
                        onFecha = { asistenciaDatePickerVisible.value = true },
                        onImportar = { importarAsistenciaVisible.value = true },
                        onDescargar = { model.downloadOfficialCourseSheet() },
                        onConfirmarImportacion = { token, porcentaje ->
                            pendingConfirmation.value =
                                PendingConfirmation(
                                    title = "Confirmar carga de planilla",
                                    message = "¿Deseas cargar la planilla de asistencia (código \"${token.trim()}\", ${porcentaje ?: "-"}%) y actualizar los registros del curso?",
                                    confirmLabel = "Cargar planilla"
                                ) { model.importCourseAttendanceSheet(token, porcentaje) }
                        }
                    )
}

                // The calendar is started per user, and every date removal is confirmed.
// Branch CALENDARIO of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 13 builds its view.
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
                        model.iniciarCalendario()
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
                        onToggleFecha = model::alternarNoDisponible,
                        usarPublico = false,
                        permiteGestionar = puedeGestionar,
                        horaServidor = model.horaServidor(rememberMinuteClock()),
                        alAgregar = model.calendario::agregar,
                        alEditar = model.calendario::editar,
                        alEliminarTanda = model.calendario::eliminarTanda,
                        alAgregarNoDisponible = model.calendario::agregarNoDisponible,
                        alActualizarGeneral = model.calendario::actualizarFechasGenerales,
                        alEditarElemento = { elemento ->
                            val cursos = model.cursosDelCalendario(state)
                            formularioCalendario.value = FormularioCalendario.de(elemento, cursos)
                        },
                        alEliminarElemento = { elemento ->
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
                        alDejarVisible = model::quitarDuplicado,
                        alVolverAOcultar = model::restaurarDuplicado,
                        alActualizarNotificaciones = model::actualizarNotificacionesCalendario
                    )
}

                // The home section lists institutions. Creating one opens the floating create
                // form, while sharing and stopping sharing call the model directly.
// Branch INICIO of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 7 builds its view.
@Composable
internal fun SeccionInicio(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    esAdmin: Boolean,
    altaFlotante: MutableState<AltaFlotante?>,
) {
                    // The whole model is passed down, so the home view can call any model action
                    // beyond the three callbacks set here.
                    InicioSectionView(
                        state = state,
                        model = model,
                        puedeGestionar = puedeGestionar,
                        esAdmin = esAdmin,
                        onNuevaInstitucion = { altaFlotante.value = AltaFlotante.INSTITUCION },
                        onCompartirInstitucion = { model.openShareDialog(it) },
                        onEliminarInstitucion = { model.requestStopSharing(it) }
                    )
}

                // Subjects get the state, the model and the manage flag. The trailing lambda is
                // the create action.
// Branch MATERIAS of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 7 builds its view.
@Composable
internal fun SeccionMaterias(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    altaFlotante: MutableState<AltaFlotante?>,
) {
                    // Opens the floating create form in its MATERIA mode.
                    MateriasSectionView(state, model, puedeGestionar) {
                        altaFlotante.value = AltaFlotante.MATERIA
                    }
}

                // Shifts use the same shape as subjects.
// Branch TURNOS of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 7 builds its view.
@Composable
internal fun SeccionTurnos(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    altaFlotante: MutableState<AltaFlotante?>,
) {
                    // Also opens the floating create form in its MATERIA mode.
                    TurnosSectionView(state, model, puedeGestionar) {
                        altaFlotante.value = AltaFlotante.MATERIA
                    }
}

                // Divisions have two create callbacks with different effects.
// Branch DIVISIONES of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 7 builds its view.
@Composable
internal fun SeccionDivisiones(
    state: XqDashboardState,
    model: MainScreenViewModel,
    puedeGestionar: Boolean,
    altaFlotante: MutableState<AltaFlotante?>,
    textoDivision: MutableState<String?>,
) {
                    // onNuevoCurso opens the floating create form in MATERIA mode, while
                    // onNuevoGrado only stores the given text in textoDivision for the caller to
                    // use.
                    GradosSectionView(
                        state = state,
                        model = model,
                        puedeGestionar = puedeGestionar,
                        onNuevoCurso = { altaFlotante.value = AltaFlotante.MATERIA },
                        onNuevoGrado = { textoDivision.value = it }
                    )
}

                // The board for the selected course. pizarraCargada gates every value read from
                // state: until it is true, messages and scheduled posts are empty lists, the error
                // is null, there is no next page and the view shows loading.
// Branch PIZARRA of the section table (XqDashboardScaffold, MainScreen.kt), parked until issues 12 and 13 build their views.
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
                        docenteActualId = docenteUid,
                        curso = cursoSeleccionado,
                        mensajes = if (pizarraCargada) state.publicacionesPizarra else emptyList(),
                        suscripcionesTopico = state.subscribedCourseTopics,
                        cargandoInicial = !pizarraCargada || state.isLoadingPizarra,
                        errorInicial = pizarraCargada.let { ready -> if (ready) state.pizarraError else null },
                        hayMasMensajes = pizarraCargada && state.pizarraCursor != null,
                        publicando = state.isPublishingMessage,
                        suscribirUnicamente = puedeGestionar,
                        formularioVisible = publicacionFormVisible.value,
                        onCerrarFormulario = { publicacionFormVisible.value = false },
                        onRecargarInicial = model::loadInitialSelectedCourseMessages,
                        onRefrescarSuscripciones = { model.refreshSubscribedTopics(context) },
                        onToggleSuscripcion = { curso, suscribirse ->
                            model.toggleCourseFcmSubscription(context, curso, suscribirse)
                        },
                        onCargarMas = model::loadMoreSelectedCourseMessages,
                        onEliminar = { mensajeId ->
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

                            LaunchedEffect(state.uid, curso) {
                                // Read again inside the effect. If there is no signed-in user id,
                                // the course information is never started and the slot shows the
                                // existing estado.
                                val actorId = state.uid
                                if (actorId != null) {
                                    // The context fixes the actor role as "docente" and copies the
                                    // three course ids. Whether the content is shared with the
                                    // teacher comes from puedeEditarCurso for this course, and
                                    // global errors are reported through model.showError.
                                    model.informacion.iniciar(
                                        ContextoInformacionCurso(
                                            actorId = actorId,
                                            actorRol = "docente",
                                            docenteId = state.activeDocenteId,
                                            institucionId = curso.institucionId,
                                            turnoId = curso.turnoId,
                                            divisionId = curso.divisionId,
                                            docenteNombre = state.docenteNombreCurso(curso),
                                            compartirConDocente = state.puedeEditarCurso(curso)
                                        ),
                                        alErrorGlobal = model::showError
                                    )
                                }
                            }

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
                        programadosConError = pizarraCargada && state.errorProgramados,
                        programadoEnProceso = state.programadoEnProceso,
                        onAccionProgramado = { mensaje, accion, cuando ->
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
// Branch MENSAJES of the section table (XqDashboardScaffold, MainScreen.kt), parked until issues 12 and 14 build their views.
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
                        docenteActualId = docenteUid,
                        conversaciones = state.mensajesDirectos,
                        enviando = state.isSendingDirectMessage,
                        invitacionesPendientes = state.notificaciones.count { !it.leida },
                        soloLectura = state.isAlumnoReadOnly,
                        formularioVisible = mensajeDirectoFormVisible.value,
                        onFormularioVisibleChange = { mensajeDirectoFormVisible.value = it },
                        onEnviar = model::sendDirectMessage,
                        docentesHabilitados = model.docentesHabilitados(),
                        onConsiderarcerrada = model::consideroCerradaLaSeleccion,
                        onCargarNuevo = model::abrirNuevoMensaje,
                        onBuscarDocentes = model::buscarDocentesRemoto,
                        bandeja = {
                            val notificaciones = state.notificaciones
                            val procesando = state.processingNotificationId

                            NotificacionesSectionView(
                                notificaciones = notificaciones,
                                procesandoId = procesando,
                                onAceptar = { notificacion ->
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
                                onRechazar = { notificacion ->
                                    val quien = notificacion.fromNombre ?: notificacion.fromEmail ?: "este docente"
                                    pendingConfirmation.value =
                                        PendingConfirmation(
                                            title = "Rechazar invitación",
                                            message = "¿Deseas rechazar los recursos compartidos por $quien?",
                                            confirmLabel = "Rechazar",
                                            isDestructive = true
                                        ) { model.rejectInvitation(notificacion) }
                                },
                                onLeida = { model.markNotificationRead(it.id) },
                                onEliminar = { model.deleteNotification(it.id) },
                                onMarcarTodas = { model.markAllNotificationsRead() }
                            )
                        }
                    )
}

                // Documents receive the form visibility from the caller's holder.
// Branch DOCUMENTOS of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 9 builds its view.
@Composable
internal fun SeccionDocumentos(
    state: XqDashboardState,
    model: MainScreenViewModel,
    documentoFormVisible: MutableState<Boolean>,
) {
                    // The view can only close the form, by setting the holder to false.
                    DocumentosSectionView(
                        state = state,
                        model = model,
                        formularioVisible = documentoFormVisible.value,
                        onCerrarFormulario = { documentoFormVisible.value = false }
                    )
}

                // The course section receives the full state and model, with no extra callbacks.
// Branch CURSO of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 7 builds its view.
@Composable
internal fun SeccionCurso(
    state: XqDashboardState,
    model: MainScreenViewModel,
) {
                    // Any action it takes goes through the model passed here.
                    CursoSectionView(state, model)
}

                // Multiple-choice evaluations need an active subscription, a resolved course and a
                // chosen subject, checked in that order.
// Branch EVALUATIVOS_MULTIPLE of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 11 builds its view.
@Composable
internal fun SeccionEvaluativosMultiple(
    state: XqDashboardState,
    model: MainScreenViewModel,
    materiaElegida: Boolean,
) {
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
                    if (state.isProcessingSubscription && !state.suscripcion.evaluativosMultipleHabilitados) {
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

                // The more menu navigates to other sections and offers sign-out.
// Branch MAS of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 5 builds its view.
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
// Branch MI_CUENTA of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 5 builds its view.
@Composable
internal fun SeccionMiCuenta(
    state: XqDashboardState,
    model: MainScreenViewModel,
) {
                    // None of these actions asks for confirmation here, including the password
                    // change.
                    MiCuentaSectionView(
                        state = state,
                        onGuardarPerfil = model::saveDocentePerfil,
                        onCambiarClave = model::changeDocentePassword,
                        onEnviarVerificacion = model::sendDocenteEmailVerification,
                        onGuardarPreferencias = model::saveUserPreferences,
                        onGuardarNotificaciones = model::saveNotificationSettings,
                        onGuardarAuditorias = model::saveAuditoriaSettings
                    )
}

                // The subscription screen shows billing state and payment history.
// Branch SUSCRIPCION of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 5 builds its view.
@Composable
internal fun SeccionSuscripcion(
    state: XqDashboardState,
    model: MainScreenViewModel,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    misPagos: State<MisPagosEstado>,
) {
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
                        onCargarMisPagos = model::cargarMisPagos
                    )
}

                // The suggestions form with screenshot attachments.
// Branch SUGERENCIAS of the section table (XqDashboardScaffold, MainScreen.kt), parked until issue 5 builds its view.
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

// Parked from MainScreenContent (MainScreenKt.kt) until issue 5 builds SesionesViews.
@Composable
internal fun DialogoLimiteSesionesPendiente(state: State<XqDashboardState>, model: MainScreenViewModel) {
        LimiteSesionesDialog(state.value.limiteSesiones, model::elegirSesionParaCerrar)
}
