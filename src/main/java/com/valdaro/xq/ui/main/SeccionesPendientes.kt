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

