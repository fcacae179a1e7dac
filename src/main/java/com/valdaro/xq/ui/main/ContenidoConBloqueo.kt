/*
 * The app lock as the user sees it. ContenidoConBloqueo draws the main content, or, while the
 * lock is closed, a curtain that hides it and asks for the fingerprint. The curtain also lets the
 * user leave the account, and, when the phone has lost its screen lock, switch the fingerprint
 * off and get in. OfrecimientoHuella asks once per account, after sign-in, whether to turn the
 * fingerprint unlock on. Both read the lock control and the fingerprint reader from the
 * composition locals that MainActivity provides; the texts come from the BloqueoViews singletons.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.valdaro.xq.seguridad.ControlBloqueo
import com.valdaro.xq.seguridad.DisponibilidadHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.LocalControlBloqueo
import com.valdaro.xq.seguridad.LocalLectorHuella
import com.valdaro.xq.seguridad.MotivoHuella
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/** Rojo de la acción de cerrar sesión desde la cortina. */
internal val RojoBloqueo = Color(0xFFB91C1C)

/** Ámbar del aviso de celular sin bloqueo de pantalla. */
internal val AmbarBloqueo = Color(0xFF92400E)

/** Los textos fijos de la cortina y del ofrecimiento. */
private val Textos = `ComposableSingletons$BloqueoViewsKt`

/**
 * Dibuja [contenido], o la cortina de bloqueo mientras [bloqueada]. El contenido no se compone
 * detrás de la cortina, así que nada de la cuenta queda a la vista ni en memoria de la pantalla.
 */
@Composable
fun ContenidoConBloqueo(
    bloqueada: Boolean,
    estadoBloqueo: EstadoBloqueo,
    bloqueo: ControlBloqueo?,
    docenteNombre: String,
    cerrandoSesion: Boolean,
    onSignOut: () -> Unit,
    contenido: @Composable () -> Unit,
) {
    if (!bloqueada) {
        contenido()
        return
    }
    val lector = LocalLectorHuella.current
    // Asked again each time the curtain appears; a cancelled prompt leaves the button below.
    LaunchedEffect(Unit) {
        lector?.pedirHuella(MotivoHuella.DESBLOQUEAR)
    }
    var confirmarSalida by remember { mutableStateOf(false) }
    // Read on every composition: the phone's screen lock may have been removed meanwhile.
    val sinBloqueoDePantalla = bloqueo?.celularSinBloqueoDePantalla() == true

    if (confirmarSalida) {
        AlertDialog(
            onDismissRequest = { confirmarSalida = false },
            title = Textos.tituloUsarOtraCuenta,
            text = Textos.textoAvisoCierreSesion,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmarSalida = false
                        onSignOut()
                    },
                    content = Textos.botonCerrarSesion,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmarSalida = false }, content = Textos.botonCancelarCierreSesion)
            },
        )
    }

    TarjetaCentrada {
        Text(
            text = "Hola, $docenteNombre",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Nandu950,
        )
        Text(
            text = "Ñandú está bloqueado. Usá tu huella para seguir.",
            fontSize = 13.sp,
            color = Nandu900,
            textAlign = TextAlign.Center,
        )
        // The last refusal stays until the next attempt clears it.
        estadoBloqueo.errorDesbloqueo?.let { error ->
            Text(text = error, fontSize = 12.sp, color = RojoBloqueo, textAlign = TextAlign.Center)
        }
        Button(
            onClick = { lector?.pedirHuella(MotivoHuella.DESBLOQUEAR) },
            enabled = lector != null && estadoBloqueo.autenticando == null && !cerrandoSesion,
            colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
        ) {
            Icon(Iconos.huella, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.size(8.dp))
            Text("Desbloquear con huella")
        }
        if (sinBloqueoDePantalla) {
            Surface(color = Color(0xFFFEF3C7), shape = RoundedCornerShape(10.dp), content = Textos.textoCelularSinBloqueo)
            OutlinedButton(
                onClick = { lector?.abrirAjustesDeSeguridad() },
                content = Textos.botonConfigurarBloqueoCelular,
            )
            TextButton(
                onClick = { bloqueo?.entrarSinBloqueoDePantalla() },
                content = Textos.botonEntrarSinHuella,
            )
        }
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = { confirmarSalida = true }, enabled = !cerrandoSesion) {
            Text("Usar otra cuenta", color = Nandu700)
        }
    }
}

/**
 * Después de entrar, pregunta una sola vez por cuenta si se quiere desbloquear la app con la
 * huella. Sin lector, o con un celular que no puede usar la huella, no pregunta.
 */
@Composable
fun OfrecimientoHuella(state: XqDashboardState, estadoBloqueo: EstadoBloqueo) {
    val bloqueo = LocalControlBloqueo.current ?: return
    val lector = LocalLectorHuella.current ?: return
    val pendiente = state.isLoggedIn && state.perfilCargado && state.deviceWaitUntilMillis == null &&
        estadoBloqueo.uid == state.uid && !estadoBloqueo.ofrecido && !estadoBloqueo.activo &&
        !estadoBloqueo.bloqueada && estadoBloqueo.autenticando == null
    if (!pendiente) return
    // Re-read on resume, so a fingerprint registered in the phone's settings is picked up.
    var disponibilidad by remember { mutableStateOf(lector.disponibilidad()) }
    LifecycleResumeEffect(lector) {
        disponibilidad = lector.disponibilidad()
        onPauseOrDispose { }
    }
    if (disponibilidad != DisponibilidadHuella.DISPONIBLE && disponibilidad != DisponibilidadHuella.SIN_HUELLAS) return
    val sinHuellas = disponibilidad == DisponibilidadHuella.SIN_HUELLAS

    AlertDialog(
        onDismissRequest = {},
        icon = Textos.iconoHuellaOfrecimiento,
        title = Textos.tituloEntrarConHuella,
        text = if (sinHuellas) {
            { Text("Primero registrá una huella en el celular.", color = Nandu900) }
        } else null,
        confirmButton = {
            if (sinHuellas) {
                TextButton(onClick = { lector.abrirAjustesDeHuella() }, content = Textos.botonRegistrarHuella)
            } else {
                Button(
                    onClick = { lector.pedirHuella(MotivoHuella.ACTIVAR) },
                    colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                    content = Textos.botonActivarHuella,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { bloqueo.ofrecimientoRespondido() }, content = Textos.botonAhoraNoHuella)
        },
    )
}
