/*
 * Builds the main screen from the view model's dashboard state and from the lock and fingerprint
 * flows supplied by composition locals. When no lock control or fingerprint layer is provided,
 * fixed flows holding default values are collected instead, so every collectAsState always has a
 * source. Effects then pass lock notices to the view model, sync fingerprint login for the
 * matching account, re-send a pending signature request on resume, and open a board notice once
 * the profile is ready. Everything is drawn through ContenidoConBloqueo, which receives the lock
 * state and sign-out action.
 */
package com.valdaro.xq.ui.main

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
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.PedidoFirma
import com.valdaro.xq.seguridad.localControlBloqueo
import com.valdaro.xq.seguridad.localIngresoHuella
import com.valdaro.xq.seguridad.localLectorHuella
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Estado de bloqueo por defecto cuando no hay control de bloqueo. */
private val SIN_CONTROL_DE_BLOQUEO: StateFlow<EstadoBloqueo> = MutableStateFlow(EstadoBloqueo())

/** Sin sesión con huella activa. */
private val SIN_CUENTA_CON_HUELLA: StateFlow<CuentaConHuella?> = MutableStateFlow<CuentaConHuella?>(null)

/** Sin pedido de firma. */
private val SIN_PEDIDO_DE_FIRMA: StateFlow<PedidoFirma?> = MutableStateFlow<PedidoFirma?>(null)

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
        val bloqueo = localControlBloqueo.current
        val huella = localIngresoHuella.current
        viewModel<MainScreenViewModel> {
            mainScreenViewModel(context, bloqueo, huella, this)
        }
    },
    pizarraAviso: AvisoPizarra? = null,
    onPizarraAvisoHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val dashboardState by viewModel.dashboardState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition; null when there is no notice, the notice has no curso, or
    // cursoParaPizarra finds none.
    val pendingPizarraCurso = pizarraAviso?.curso?.let { curso ->
        viewModel.cursoParaPizarra(dashboardState, curso)
    }

    val bloqueo = localControlBloqueo.current
    val estadoBloqueo by (
        bloqueo?.estado ?: SIN_CONTROL_DE_BLOQUEO
        ).collectAsState()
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
    val ingresoHuella = localIngresoHuella.current
    val lectorHuella = localLectorHuella.current
    val cuentaConHuella by (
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

        if (dashboardState.isAlumnoReadOnly()) {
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
        mainScreenContent(
            model = viewModel,
            scope = scope,
            context = context,
            resources = resources,
            modifier = modifier,
            dashboardState = dashboardState,
            cuentaState = cuentaConHuella,
            estadoState = estadoBloqueo,
        )
    }
}
