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

