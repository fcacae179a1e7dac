/*
 * Holds shared values for the main dashboard screen: column widths, a helper that finds the
 * hosting Activity, and fixed default flows for lock, fingerprint account and signature request.
 */
package com.valdaro.xq.ui.main

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.unit.dp
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.PedidoFirma
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import com.valdaro.xq.seguridad.LocalControlBloqueo
import com.valdaro.xq.seguridad.LocalIngresoHuella
import com.valdaro.xq.seguridad.LocalLectorHuella
import android.content.res.Resources
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.CreationExtras
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DefaultSessionRepository
import com.valdaro.xq.data.ServidorIngresoHuella
import com.valdaro.xq.data.ServidorIngresoHuellaFirebase
import com.valdaro.xq.data.SessionRepository
import com.valdaro.xq.seguridad.ControlBloqueo
import com.valdaro.xq.seguridad.IngresoConHuella
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.ui.theme.Exito
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu900

/** Ancho de la columna «Evaluativo». */
internal val ANCHO_EVALUATIVO = 88.dp

/** Ancho de la columna «Nº». */
internal val ANCHO_NUMERO = 40.dp

/** Sube por la cadena de ContextWrapper hasta dar con la Activity, o devuelve el último contexto. */
internal fun Context.findActivityContext(): Context {
    var current = this
    // An Activity is itself a ContextWrapper, so it is caught inside the loop before being
    // unwrapped further.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        // Steps one wrapper inward; the chain ends at a context that is not a ContextWrapper.
        current = current.baseContext
    }
    // Reached only when no Activity was found, so callers cannot assume an Activity result.
    return current
}

/** Web client id de respaldo. */
private const val FALLBACK_WEB_CLIENT_ID =
    "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

/**
 * Typed as read-only StateFlow, so it keeps the default EstadoBloqueo() value.
 */
private val SIN_CONTROL_DE_BLOQUEO: StateFlow<EstadoBloqueo> = MutableStateFlow(EstadoBloqueo())

/** Flujo vacío: ninguna cuenta vinculada a la huella. */
private val SIN_CUENTA_CON_HUELLA: StateFlow<CuentaConHuella?> = MutableStateFlow(null)

/** Flujo vacío: ningún pedido de firma pendiente. */
private val SIN_PEDIDO_DE_FIRMA: StateFlow<PedidoFirma?> = MutableStateFlow(null)

/*
 * Builds the main screen from the view model's dashboard state and from the lock and fingerprint
 * flows supplied by composition locals. When no lock control or fingerprint layer is provided,
 * fixed flows holding default values are collected instead, so every collectAsState always has a
 * source. Effects then pass lock notices to the view model, sync fingerprint login for the
 * matching account, re-send a pending signature request on resume, and open a board notice once
 * the profile is ready. Everything is drawn through ContenidoConBloqueo, which receives the lock
 * state and sign-out action.
 */

/**
 * Pantalla principal envuelta por el control de bloqueo.
 *
 * [pizarraAviso] es un aviso de pizarra pendiente de abrir; una vez aplicado se informa con
 * [onPizarraAvisoHandled].
 */
@Composable
fun MainScreen(
    onItemClick: (NavKey) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: MainScreenViewModel = run {
        // The default view model gets the application context plus the current lock and
        // fingerprint locals; viewModel runs this factory only when its store owner has no
        // instance yet, so recompositions reuse it.
        val context = LocalContext.current.applicationContext
        val bloqueo = LocalControlBloqueo.current
        val huella = LocalIngresoHuella.current
        viewModel<MainScreenViewModel> {
            crearMainScreenViewModel(context, bloqueo, huella)
        }
    },
    pizarraAviso: AvisoPizarra? = null,
    onPizarraAvisoHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val dashboardStateHolder = viewModel.dashboardState.collectAsStateWithLifecycle()
    val dashboardState by dashboardStateHolder
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition; null when there is no notice, the notice has no curso, or
    // cursoParaPizarra finds none.
    val pendingPizarraCurso = pizarraAviso?.curso?.let { curso ->
        viewModel.cursoParaPizarra(dashboardState, curso)
    }

    val bloqueo = LocalControlBloqueo.current
    val estadoBloqueoHolder = (
        bloqueo?.estado ?: SIN_CONTROL_DE_BLOQUEO
        ).collectAsState()
    val estadoBloqueo by estadoBloqueoHolder
    // Solo se bloquea con la sesión iniciada.
    val bloqueada = dashboardState.isLoggedIn && estadoBloqueo.bloqueada

    // Muestra el aviso del control de bloqueo y lo marca como consumido.
    LaunchedEffect(estadoBloqueo.aviso) {
        // Restarts each time the notice object changes; consumirAviso runs only after the text and
        // error flag reach the view model.
        val aviso = estadoBloqueo.aviso ?: return@LaunchedEffect
        viewModel.mostrarAviso(aviso.texto, aviso.esError)
        bloqueo?.consumirAviso()
    }

    // Sin capa de huella se usan flujos fijos vacíos.
    val ingresoHuella = LocalIngresoHuella.current
    val lectorHuella = LocalLectorHuella.current
    val cuentaConHuellaHolder = (
        ingresoHuella?.cuenta ?: SIN_CUENTA_CON_HUELLA
    ).collectAsState()
    val pedidoFirma by (
        ingresoHuella?.pedido ?: SIN_PEDIDO_DE_FIRMA
    ).collectAsState()

    // Sincroniza el ingreso con huella cuando el estado de bloqueo es de la cuenta actual.
    LaunchedEffect(
        estadoBloqueo.activo,
        estadoBloqueo.uid,
        dashboardState.uid,
        dashboardState.perfilCargado,
        dashboardState.deviceWaitUntilMillis,
    ) {
        // Lock uid "a" with dashboard uid "a" syncs using activo; a null lock uid or "a" against
        // "b" does nothing. perfilCargado and deviceWaitUntilMillis are read only as restart keys.
        val uidVigente = estadoBloqueo.uid
        if (uidVigente != null && uidVigente == dashboardState.uid) {
            viewModel.sincronizarIngresoConHuella(estadoBloqueo.activo)
        }
    }

    // Copied to a local so its id can key the resume effect below.
    val pedidoFirmaActual = pedidoFirma

    // Al reanudar la pantalla se vuelve a pedir la firma pendiente.
    LifecycleResumeEffect(pedidoFirmaActual?.id) {
        // A new request id restarts the effect; on each resume the current request goes to the
        // reader, and nothing happens if either is null.
        pedidoFirma?.let { actual -> lectorHuella?.pedirFirma(actual) }
        onPauseOrDispose { }
    }

    // Abre la pizarra del aviso cuando el perfil está cargado y no hay espera del dispositivo.
    LaunchedEffect(
        pizarraAviso,
        pendingPizarraCurso,
        dashboardState.perfilCargado,
        dashboardState.pizarrasAlumnoCargadas,
        dashboardState.deviceWaitUntilMillis,
    ) {
        // A null notice, an unloaded profile or a pending device wait all return early, leaving
        // the notice unhandled so a later key change retries.
        val aviso = pizarraAviso ?: return@LaunchedEffect
        val listo = dashboardState.perfilCargado &&
            dashboardState.deviceWaitUntilMillis == null
        if (!listo) return@LaunchedEffect

        if (dashboardState.isAlumnoReadOnly) {
            // For read-only students, the board list must be loaded first; if it is loaded but
            // holds no matching id, the notice is still marked handled without opening anything.
            if (!dashboardState.pizarrasAlumnoCargadas) return@LaunchedEffect
            val pizarraAlumno = dashboardState.pizarrasAlumno
                .firstOrNull { it.id == aviso.pizarraId }
            if (pizarraAlumno != null) {
                if (dashboardState.activeSection != DashboardSection.INICIO) {
                    viewModel.selectSection(DashboardSection.INICIO)
                }
                viewModel.abrirPizarraAlumno(pizarraAlumno, aviso.tab)
            }
        } else {
            // For other users, a missing curso returns before onPizarraAvisoHandled, so the notice
            // stays pending until pendingPizarraCurso changes.
            val curso = pendingPizarraCurso ?: return@LaunchedEffect
            viewModel.abrirPizarraDesdeAviso(curso)
        }
        onPizarraAvisoHandled()
    }

    // The main content is passed as the trailing lambda and receives the same dashboard, account
    // and lock state collected above.
    ContenidoConBloqueo(
        bloqueada = bloqueada,
        estadoBloqueo = estadoBloqueo,
        bloqueo = bloqueo,
        docenteNombre = dashboardState.docenteNombre,
        cerrandoSesion = dashboardState.isSigningOut,
        onSignOut = viewModel::signOut,
    ) {
        MainScreenContent(
            model = viewModel,
            scope = scope,
            context = context,
            resources = resources,
            modifier = modifier,
            state = dashboardStateHolder,
            cuentaHuella = cuentaConHuellaHolder,
            estadoBloqueo = estadoBloqueoHolder,
        )
    }
}

/*
 * Builds the main screen's pieces. A factory extension assembles the view model from its
 * repositories, and a composable chooses which screen to show from the dashboard state. Helpers
 * draw the bottom-tab icons with badges. The content composable reads the state holders on each
 * recomposition and sends user actions back to view model methods, launching Google sign-in on the
 * given coroutine scope. The fingerprint offer and the session-limit dialog are drawn after
 * whichever screen was chosen, so they are present in every branch.
 */

// Inicializador del ViewModel: el servidor de huella solo se crea si hay ingreso con huella.
private fun CreationExtras.crearMainScreenViewModel(
    context: Context?,
    bloqueo: ControlBloqueo?,
    huella: IngresoConHuella?
): MainScreenViewModel {
    val repository: DataRepository = DefaultDataRepository()
    // The !! throws when context is null, so callers must supply a context even though the
    // parameter is nullable.
    val sessionRepository: SessionRepository = DefaultSessionRepository(context!!)
    // Without a fingerprint login no server is created, and the view model receives null for it.
    val servidorHuella: ServidorIngresoHuella? = if (huella != null) ServidorIngresoHuellaFirebase() else null
    return MainScreenViewModel(
        dataRepository = repository,
        sessionRepository = sessionRepository,
        appContext = context,
        bloqueo = bloqueo,
        ingresoHuella = huella,
        servidorHuella = servidorHuella
    )
}

// Contenido según la sesión: ingreso, espera de dispositivo, pantalla del perfil o bienvenida.
@Composable
private fun MainScreenContent(
    model: MainScreenViewModel,
    scope: CoroutineScope,
    context: Context,
    resources: Resources,
    modifier: Modifier,
    state: State<XqDashboardState>,
    cuentaHuella: State<CuentaConHuella?>,
    estadoBloqueo: State<EstadoBloqueo>
) {
        // Branch order decides the screen. Logged-out users see the auth screen, then a pending
        // device wait takes over. A loaded profile with a non-blank role reaches the role's
        // screen, and anything else falls to the welcome screen.
        if (!state.value.isLoggedIn) {
            XqAuthScreen(
                state.value,
                { email, pass -> model.signInWithEmail(email, pass, false) },
                model::crearCuenta,
                { scope.launch { GoogleSignInAction(context, resources, model)(scope) } },
                model::enviarRecuperacionContrasena,
                model::reportAuthError,
                modifier,
                cuentaHuella.value,
                model::ingresarConHuella,
                model::olvidarIngresoConHuella
            )
        } else if (state.value.deviceWaitUntilMillis != null) {
            // The branch test already guarantees a non-null deadline, so the 0L fallback only
            // satisfies the nullable type.
            DeviceWaitScreen(waitUntilMillis = state.value.deviceWaitUntilMillis ?: 0L, previousDeviceName = state.value.deviceWaitPreviousName, docenteNombre = state.value.docenteNombre, onSignOut = { model.signOut() }, modifier = modifier)
        } else if (state.value.perfilCargado && state.value.userRole.isNotBlank()) {
            // Read-only students get their own screen, while every other role gets the dashboard.
            if (state.value.isAlumnoReadOnly) AlumnoScreen(state = state.value, model = model, modifier = modifier)
            else XqDashboardScreen(state = state.value, viewModel = model, modifier = modifier)
        } else {
            BienvenidaScreen(state.value, model::completarBienvenida, model::retryLoadProfile, model::signOut, modifier)
        }
        OfrecimientoHuella(state.value, estadoBloqueo.value)
        LimiteSesionesDialog(state.value.limiteSesiones, model::elegirSesionParaCerrar)
}

/**
 * The when is exhaustive over the enum, so a new tab value will not compile until it is given an
 * icon here.
 */
private fun iconoDe(pestana: PestanaPrincipal): ImageVector = when (pestana) {
    PestanaPrincipal.INICIO -> Iconos.inicio
    PestanaPrincipal.PIZARRA -> Iconos.pizarra
    PestanaPrincipal.CALENDARIO -> Iconos.calendario
    PestanaPrincipal.MENSAJES -> Iconos.mensajes
    PestanaPrincipal.MAS -> Iconos.mas
}

// Mensajes muestra las notificaciones no leídas; Más, un punto si faltan datos del perfil.
@Composable
internal fun IconoPestana(principal: PestanaPrincipal, state: XqDashboardState) {
    // Only the messages tab counts notifications. Other tabs use 0, so a count badge never appears
    // on them.
    val avisos = if (principal == PestanaPrincipal.MENSAJES) state.unreadNotifications else 0
    val pendientes = principal == PestanaPrincipal.MAS && state.missingProfileFields.isNotEmpty()
    BadgedBox(
        badge = {
            when {
                // Counts above 99 are capped, so 150 shows "99+" and 42 shows "42". A count of 0
                // falls through to the profile dot check.
                avisos > 0 -> Badge { Text(if (avisos > 99) "99+" else avisos.toString()) }
                pendientes -> Badge()
            }
        }
    ) {
        Icon(imageVector = iconoDe(principal), contentDescription = null)
    }
}

/*
 * Builds parts of the main dashboard screen in Compose: the attendance card, a helper that passes
 * entered form values to a submit callback, and a dialog for choosing which columns are shown. The
 * card and the dialog keep no state of their own. They read XqDashboardState or
 * ColumnVisibilityConfig and hand every click to callbacks from the caller, so all changes happen
 * outside this file.
 */

// Content of the attendance card: title, selected date, date picker button and the submit button.
@Composable
private fun ColumnScope.AsistenciaCardContent(
    state: XqDashboardState,
    onTomarClick: () -> Unit,
    onFechaClick: () -> Unit,
    esHoy: Boolean,
    fechaTexto: String,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) gives the title column the remaining width, so the date button keeps
            // its natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Tomar Asistencia", color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // esHoy only appends the "(Hoy)" label, and fechaTexto is shown as given with no
                // formatting here.
                Text(
                    text = if (esHoy) "Fecha: $fechaTexto (Hoy)" else "Fecha: $fechaTexto",
                    color = Nandu800,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            OutlinedButton(onClick = onFechaClick, shape = RoundedCornerShape(8.dp)) {
                Text("📅 Cambiar fecha", fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The button is disabled when the group has no students, so onTomarClick cannot fire for
        // an empty list.
        Button(
            onClick = onTomarClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.alumnos.isNotEmpty(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Nandu700,
            ),
        ) {
            // The label follows the same rule as enabled: with 3 students it reads "✓ Tomar
            // asistencia (3 alumnos)", and with none it explains why the button is off.
            Text(
                if (state.alumnos.isEmpty()) "Sin alumnos en este grupo"
                else "✓ Tomar asistencia (${state.alumnos.size} alumnos)",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

private fun submitAsistencia(
    onSubmit: (String, Int?) -> Unit,
    codigoState: MutableState<String>,
    cantidadState: MutableState<String>,
) {
    // toIntOrNull turns blank or non-numeric input into null, so "12" gives 12 while "" or "abc"
    // reaches onSubmit as null instead of throwing. The code text is passed on unchanged.
    onSubmit(codigoState.value, cantidadState.value.toIntOrNull())
}

@Composable
internal fun ColumnsVisibilityDialog(
    config: ColumnVisibilityConfig,
    onToggle: (String) -> Unit,
    onPreset: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both a dismiss request and the confirm button call onDismiss, and toggles and presets go
    // straight to their callbacks. The dialog therefore closes only when the caller stops showing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ColumnsVisibilityDialogLambda0(onDismiss = onDismiss) },
        title = { Text("Mostrar columnas") },
        text = { ColumnsVisibilityDialogLambda1(config = config, onToggle = onToggle, onPreset = onPreset) },
    )
}

// Confirm button of the columns dialog: it only closes it.
@Composable
private fun ColumnsVisibilityDialogLambda0(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss, content = ComposableSingletonsMainScreen.botonListoColumnas)
}

// Body of the columns dialog: the two presets, then one switch per optional column.
@Composable
private fun ColumnsVisibilityDialogLambda1(
    config: ColumnVisibilityConfig,
    onToggle: (String) -> Unit,
    onPreset: (String) -> Unit,
) {
    Column {
        Row {
            TextButton(onClick = { onPreset("ALL") }, content = ComposableSingletonsMainScreen.botonTodasColumnas)
            TextButton(onClick = { onPreset("NO_DNI") }, content = ComposableSingletonsMainScreen.botonColumnasSinDni)
        }
        listOf(
            Triple("dni", "DNI", config.dni),
            Triple("asistencia", "Asistencia", config.asistencia),
            Triple("definitiva", "Nota final", config.definitiva),
        ).forEach { (clave, etiqueta, visible) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = visible, onCheckedChange = { onToggle(clave) })
                Text(etiqueta, color = Nandu950)
            }
        }
    }
}

/*
 * Runs a one-student-at-a-time attendance pass for a single date, reading its position and marks
 * from state the caller owns. The caller passes index, the student shown now, alongside
 * currentIndex, the MutableState that the Anterior, Siguiente and Revisar buttons write. It also
 * passes finished and attendanceMap, which map session marks by student id. Moving between
 * students happens here, while marking, saving and going back are handed out through
 * onStatusChange, onMark and onBack. The page stacks a header with progress, a middle area and a
 * bottom action area. Whether currentRecord is null and whether finished is set decide which
 * middle and bottom content appears.
 */

/*
 * Body of the take-attendance screen, laid out inside its BoxWithConstraints:
 * the date header and progress bar, the current student (or the summary of
 * present, absent and justified marks once finished) and the action buttons.
 */
@Composable
internal fun BoxWithConstraintsScope.TakeAttendanceMinimalScreenContent(
    students: List<AlumnoRecord>,
    index: Int,
    onBack: (Map<String, String>) -> Unit,
    attendanceMap: MutableState<Map<String, String>>,
    onSurfaceClick: () -> Unit,
    isToday: Boolean,
    dateLabel: String,
    finished: MutableState<Boolean>,
    dashboardState: XqDashboardState,
    currentRecord: AlumnoRecord?,
    dateKey: String,
    currentIndex: MutableState<Int>,
    onMark: (String, String, Map<String, String>) -> Unit,
    onStatusChange: (String) -> Unit,
) {
    // The column is capped at 720dp wide and given at least the box's maxHeight, so SpaceBetween
    // pins the header to the top and the buttons to the bottom on tall screens. verticalScroll
    // still lets the content run past the screen on short ones.
    Column(
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back passes the current session marks to onBack rather than dropping them here.
                TextButton(onClick = { onBack(attendanceMap.value) }) {
                    Text(
                        text = "← Atrás",
                        color = Nandu900,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // Tapping the date pill calls onSurfaceClick. The label gains "(Hoy)" only when
                // isToday is true.
                Surface(
                    modifier = Modifier
                        .border(1.dp, Nandu200, RoundedCornerShape(999.dp))
                        .clickable(onClick = onSurfaceClick),
                    shape = RoundedCornerShape(999.dp),
                    color = Nandu50,
                ) {
                    Text(
                        text = if (isToday) "📅 $dateLabel (Hoy)" else "📅 $dateLabel",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Nandu950,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // The counter is 1-based: index 0 of 25 students reads "1 / 25". An empty list
                // shows "0 / 0" instead of "1 / 0".
                Text(
                    text = if (students.isEmpty()) "0 / 0" else "${index + 1} / ${students.size}",
                    color = Nandu700,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Leaves a gap between the navigation row and the progress bar.
            Spacer(modifier = Modifier.height(8.dp))
            // An empty list gives 0, which avoids dividing by a zero size, and finished forces a
            // full bar. Otherwise the current student counts as done, so index 4 of 20 gives 5/20
            // = 0.25, and the last student already shows a full bar before finishing.
            val progress = when {
                students.isEmpty() -> 0f
                finished.value -> 1f
                else -> (index + 1).toFloat() / students.size
            }
            // The progress lambda returns the fraction computed above for this composition.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = Nandu600,
                trackColor = Nandu100,
            )
        }

        // This middle column is centered in both directions and sits between the header and the
        // action buttons.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Shows the active division and subject from the dashboard state, joined by a middle
            // dot.
            Text(
                text = "${dashboardState.activeDivision} · ${dashboardState.activeMateria}",
                color = Nandu700,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))

            // The branch order matters. A null currentRecord is checked before finished, so a
            // course with no students shows the empty message even if finished is true.
            when {
                currentRecord == null -> {
                    Text(
                        text = "No hay alumnos en este curso",
                        color = Nandu900,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
                finished.value -> {
                    // The counts tally only this session's map. A mark stored on a record for
                    // dateKey that was not marked again here is not counted. For example, the map
                    // {a:P, b:P, c:AJ} gives 2 present, 0 absent and 1 justified. Any value other
                    // than these three codes is counted in none of them.
                    val marks = attendanceMap.value
                    val presentCount = marks.values.count { it == "P" }
                    val absentCount = marks.values.count { it == "A" }
                    val justifiedCount = marks.values.count { it == "AJ" }

                    // This heading replaces the student name once the pass is finished.
                    Text(
                        text = "Asistencia completa",
                        color = Nandu950,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Fecha: $dateLabel",
                        color = Nandu700,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The card lays the three totals side by side, each colored like the button
                    // that sets that mark.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, Nandu200, RoundedCornerShape(12.dp)),
                        colors = CardDefaults.cardColors(containerColor = Nandu50),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = presentCount.toString(),
                                    color = Exito,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = "Presentes",
                                    color = Nandu900,
                                    fontSize = 12.sp,
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = absentCount.toString(),
                                    color = Color(0xFFDC2626),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = "Ausentes",
                                    color = Nandu900,
                                    fontSize = 12.sp,
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = justifiedCount.toString(),
                                    color = Color(0xFFD97706),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = "Justif.",
                                    color = Nandu900,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
                else -> {
                    // The null case is handled above, so currentRecord is smart-cast to non-null
                    // in this branch.
                    val alumno = currentRecord
                    Text(
                        text = alumno.nombre,
                        color = Nandu950,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 33.sp,
                    )

                    // A mark taken in this session wins over the one already stored for the date
                    val intent = attendanceMap.value[alumno.id] ?: alumno.asistenciaPorFecha[dateKey]
                    // A missing or blank mark hides the status chip entirely, so an unmarked
                    // student shows only the name.
                    if (!intent.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // Any mark other than "P" or "A", including "AJ", takes the same color as
                        // the Justificada button.
                        val statusColor = when (intent) {
                            "P" -> Exito
                            "A" -> Color(0xFFDC2626)
                            else -> Color(0xFFD97706)
                        }
                        Surface(
                            modifier = Modifier.border(1.dp, statusColor, RoundedCornerShape(999.dp)),
                            shape = RoundedCornerShape(999.dp),
                            color = statusColor.copy(alpha = 0.12f),
                        ) {
                            // The chip shows the raw mark code, for example "Estado: AJ".
                            Text(
                                text = "Estado: $intent",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                color = statusColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Marking controls show only while there is a current student and the pass is not
            // finished. Once finished, the Revisar and Guardar row replaces them. With no
            // students, this bottom column stays empty.
            if (currentRecord != null && !finished.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Anterior is disabled at index 0 and also checks index in onClick, so
                    // currentIndex never goes below zero.
                    TextButton(
                        onClick = {
                            if (index > 0) {
                                currentIndex.value = index - 1
                            }
                        },
                        enabled = index > 0,
                    ) {
                        Text(
                            text = "Anterior",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // This save shortcut appears once this session holds at least one mark, and it
                    // shows how many students are marked. It calls the same onMark as the final
                    // Guardar asistencia button, so marks can be saved partway through.
                    if (attendanceMap.value.isNotEmpty()) {
                        TextButton(onClick = { onMark(dateKey, dateLabel, attendanceMap.value) }) {
                            Text(
                                text = "💾 Guardar (${attendanceMap.value.size})",
                                color = Color(0xFFD97706),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Siguiente moves forward until the last student. On the last one it sets
                    // finished instead of stepping past the list, which switches the middle area
                    // to the summary and the bottom area to Revisar and Guardar. It does not
                    // require a mark first, so students can be skipped.
                    TextButton(
                        onClick = {
                            if (index < students.size - 1) {
                                currentIndex.value = index + 1
                            } else {
                                finished.value = true
                            }
                        },
                    ) {
                        Text(
                            text = "Siguiente",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // The three mark buttons share the row's width equally and are at least 78dp tall.
                // They only call onStatusChange with a code; they neither move to the next student
                // nor write attendanceMap in this function.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Presente sends "P", which the summary counts as present and the chip draws
                    // in Exito.
                    Button(
                        onClick = {
                            onStatusChange("P")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Exito),
                    ) {
                        Text(
                            text = "Presente",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Ausente sends "A", which the summary counts as absent.
                    Button(
                        onClick = {
                            onStatusChange("A")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                    ) {
                        Text(
                            text = "Ausente",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Justificada sends "AJ", which the summary counts as justified.
                    Button(
                        onClick = {
                            onStatusChange("AJ")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706)),
                    ) {
                        Text(
                            text = "Justificada",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            } else if (finished.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Revisar rewinds to the first student and clears finished. It leaves
                    // attendanceMap untouched, so each mark from this session shows again as that
                    // student's chip.
                    OutlinedButton(
                        onClick = {
                            currentIndex.value = 0
                            finished.value = false
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text(
                            text = "Revisar",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // The final save gets 1.4 times Revisar's width and is disabled while the
                    // session map is empty, so this button never calls onMark with no marks. It
                    // passes dateKey, dateLabel and the current map.
                    Button(
                        onClick = { onMark(dateKey, dateLabel, attendanceMap.value) },
                        modifier = Modifier
                            .weight(1.4f)
                            .heightIn(min = 56.dp),
                        enabled = attendanceMap.value.isNotEmpty(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Nandu700),
                    ) {
                        Text(
                            text = "Guardar asistencia",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
