/*
 * The fingerprint unlock option in Más: the switch turns it on or off through the fingerprint
 * prompt, and while it is on, the delay before asking again and whether to hide the content in
 * recents and screenshots. It reads the lock control and the fingerprint reader from the
 * composition locals that MainActivity provides, so it takes no arguments.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.valdaro.xq.seguridad.DEMORAS_BLOQUEO_MS
import com.valdaro.xq.seguridad.DisponibilidadHuella
import com.valdaro.xq.seguridad.LocalControlBloqueo
import com.valdaro.xq.seguridad.LocalLectorHuella
import com.valdaro.xq.seguridad.MotivoHuella
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/** Cómo se lee cada demora del selector. */
private fun textoDemora(ms: Long) = when (ms) {
    // Values other than 0 and 60 000 ms are shown in whole minutes by integer division. For
    // example, 300 000 / 60 000 gives "Después de 5 minutos".
    0L -> "Apenas salgo de Ñandú"
    60_000L -> "Después de 1 minuto"
    else -> "Después de ${ms / 60_000} minutos"
}

@Composable
fun OpcionDesbloqueoHuella() {
    // If either composition local is null, the option draws nothing at all.
    val bloqueo = LocalControlBloqueo.current ?: return
    val lector = LocalLectorHuella.current ?: return
    // Collecting the lock state means any change to activo, autenticando, demoraMs or
    // ocultarContenido recomposes this option.
    val estado by bloqueo.estado.collectAsState()
    // Re-read on resume, so a fingerprint or screen lock set up in the phone's settings shows.
    var disponibilidad by remember { mutableStateOf(lector.disponibilidad()) }
    var sinBloqueoDePantalla by remember { mutableStateOf(bloqueo.celularSinBloqueoDePantalla()) }
    // The effect is keyed on lector and runs on every resume. The pause callback is empty because
    // nothing needs undoing.
    LifecycleResumeEffect(lector) {
        disponibilidad = lector.disponibilidad()
        sinBloqueoDePantalla = bloqueo.celularSinBloqueoDePantalla()
        onPauseOrDispose { }
    }
    // Without a sensor there is nothing to turn on; once on, it can still be turned off.
    if (!estado.activo && disponibilidad == DisponibilidadHuella.SIN_SENSOR) return
    // While a fingerprint prompt is in progress, autenticando is non-null and the main switch is
    // disabled, so a second prompt cannot be started.
    val libre = estado.autenticando == null
    // Turning the option on needs both an enrolled, usable sensor and a phone screen lock. For
    // example, DISPONIBLE with no PIN, pattern or password still gives false.
    val puedeActivar = disponibilidad == DisponibilidadHuella.DISPONIBLE && !sinBloqueoDePantalla

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
    ) {
        // Turning the option off only needs no prompt in progress, while turning it on also needs
        // puedeActivar. The callback does not change the state itself. It asks for the fingerprint
        // with ACTIVAR or DESACTIVAR, and estado.activo changes only when bloqueo publishes the
        // result.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = estado.activo,
                    enabled = libre && (estado.activo || puedeActivar),
                    role = Role.Switch,
                    onValueChange = { prender ->
                        lector.pedirHuella(if (prender) MotivoHuella.ACTIVAR else MotivoHuella.DESACTIVAR)
                    },
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Iconos.huella, contentDescription = null, modifier = Modifier.size(24.dp), tint = Nandu700)
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Desbloqueo con huella", color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The branch order sets the message. For example, a phone with no screen lock and
                // no enrolled fingerprints shows the screen-lock message, not the enrol one.
                Text(
                    text = when {
                        estado.activo -> "Ñandú te pide la huella para abrirse."
                        sinBloqueoDePantalla -> "El celular no tiene PIN, patrón ni contraseña."
                        disponibilidad == DisponibilidadHuella.SIN_HUELLAS -> "Primero registrá una huella en el celular."
                        disponibilidad == DisponibilidadHuella.NO_DISPONIBLE ->
                            "El lector de huellas no está disponible en este momento."
                        else -> "Pedir la huella para abrir Ñandú."
                    },
                    color = Nandu700,
                    fontSize = 12.sp,
                )
            }
            // With no change handler, the Switch only displays the value, and the whole row acts
            // as one toggle for taps and accessibility.
            Switch(checked = estado.activo, onCheckedChange = null)
        }
        // The shortcut follows the same priority as the subtitle: screen lock settings first,
        // fingerprint enrolment only when a lock exists. No shortcut is shown while the option is
        // on.
        if (!estado.activo && sinBloqueoDePantalla) {
            TextButton(onClick = { lector.abrirAjustesDeSeguridad() }, modifier = Modifier.padding(start = 8.dp),
                content = `ComposableSingletons$BloqueoViewsKt`.botonConfigurarBloqueoCelular)
        } else if (!estado.activo && disponibilidad == DisponibilidadHuella.SIN_HUELLAS) {
            TextButton(onClick = { lector.abrirAjustesDeHuella() }, modifier = Modifier.padding(start = 8.dp),
                content = `ComposableSingletons$BloqueoViewsKt`.botonRegistrarHuella)
        }
        // The delay choices and the hide-content switch appear only while the option is on.
        if (estado.activo) {
            HorizontalDivider(color = Nandu200)
            Text(
                "Pedir la huella",
                modifier = Modifier.padding(start = 16.dp, top = 12.dp),
                color = Nandu950, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // There is one radio row per entry in DEMORAS_BLOQUEO_MS, selected when it equals
            // estado.demoraMs. A stored delay that matches no entry leaves every row unselected.
            DEMORAS_BLOQUEO_MS.forEach { ms ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = estado.demoraMs == ms, role = Role.RadioButton,
                            onClick = { bloqueo.cambiarDemora(ms) })
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio button only displays the selection, because the row's selectable
                    // modifier handles clicks.
                    RadioButton(selected = estado.demoraMs == ms, onClick = null)
                    Spacer(Modifier.width(12.dp))
                    Text(textoDemora(ms), color = Nandu950, fontSize = 14.sp)
                }
            }
            HorizontalDivider(color = Nandu200, modifier = Modifier.padding(top = 8.dp))
            // Unlike the main switch, this toggle is not gated by libre and changes directly, with
            // no fingerprint prompt.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = estado.ocultarContenido, role = Role.Switch,
                        onValueChange = { bloqueo.cambiarOcultarContenido(it) })
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ocultar el contenido", color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("Tapa Ñandú en las apps recientes y en las capturas de pantalla.", color = Nandu700, fontSize = 12.sp)
                }
                Switch(checked = estado.ocultarContenido, onCheckedChange = null)
            }
        }
    }
}
