/*
 * Builds the main screen's pieces. A factory extension assembles the view model from its
 * repositories, and a composable chooses which screen to show from the dashboard state. Helpers
 * draw the bottom-tab icons with badges. The content composable reads the state holders on each
 * recomposition and sends user actions back to view model methods, launching Google sign-in on the
 * given coroutine scope. The fingerprint offer and the session-limit dialog are drawn after
 * whichever screen was chosen, so they are present in every branch.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.content.res.Resources
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.CreationExtras
import com.valdaro.xq.data.DataRepository
import com.valdaro.xq.data.DefaultDataRepository
import com.valdaro.xq.data.DefaultSessionRepository
import com.valdaro.xq.data.ServidorIngresoHuella
import com.valdaro.xq.data.ServidorIngresoHuellaFirebase
import com.valdaro.xq.data.SessionRepository
import com.valdaro.xq.seguridad.ControlBloqueo
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.IngresoConHuella
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        repository = repository,
        sessionRepository = sessionRepository,
        context = context,
        bloqueo = bloqueo,
        huella = huella,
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
        if (!state.value.isLoggedIn()) {
            XqAuthScreen(
                state.value,
                { email, pass -> model.signInWithEmail(email, pass, false) },
                model::signUpWithEmail,
                { scope.launch { model.signInWithGoogle(context, resources) } },
                model::enviarRecuperacionLogin,
                model::signInWithSocial,
                modifier,
                cuentaHuella.value,
                model::prepararIngresoHuella,
                model::cancelarIngresoHuella
            )
        } else if (state.value.deviceWaitUntilMillis != null) {
            // The branch test already guarantees a non-null deadline, so the 0L fallback only
            // satisfies the nullable type.
            DeviceWaitScreen(deadlineMillis = state.value.deviceWaitUntilMillis ?: 0L, previousDeviceName = state.value.deviceWaitPreviousName, authorizedDeviceName = state.value.docenteNombre, onSignOut = { model.signOut() }, modifier = modifier)
        } else if (state.value.perfilCargado && state.value.userRole.isNotBlank()) {
            // Read-only students get their own screen, while every other role gets the dashboard.
            if (state.value.isAlumnoReadOnly()) AlumnoScreen(state = state.value, model = model, modifier = modifier)
            else XqDashboardScreen(state = state.value, model = model, modifier = modifier)
        } else {
            BienvenidaScreen(state.value, model::completarPerfil, model::cargarPerfilUsuario, model::signOut, modifier)
        }
        OfrecimientoHuella(state.value, estadoBloqueo.value)
        LimiteSesionesDialog(state.value.limiteSesiones, model::limiteSesionesResuelto)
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
private fun IconoPestana(principal: PestanaPrincipal, state: XqDashboardState) {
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
