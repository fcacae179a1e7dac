/*
 * Shows an account's open sessions and lets the user pick one to close, both when signing in is
 * blocked by the session limit and from a panel that lists the sessions. Session data comes in as
 * `SesionesAbiertas` or `XqDashboardState`, and each action goes back out through a callback
 * (`onElegir`, `onCargar`, `onCerrar`), so these views never change session data themselves. Both
 * views describe each session with the same three-line block, which includes a last-login time
 * fixed to Buenos Aires time. In the panel, closing another device first sets a local pending
 * session, and that confirmation dialog is what finally calls `onCerrar`.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.SesionAbierta
import com.valdaro.xq.data.SesionesAbiertas
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** "Último ingreso: dd/mm/aaaa hh:mm" en la zona horaria de Argentina. */
fun textoIngresoSesion(desde: String?): String {
  // Whenever `fechaIsoEnMs` gives null, the label falls back to the fixed "sin fecha" text and no
  // formatter is created.
  val ms = fechaIsoEnMs(desde) ?: return "Último ingreso: sin fecha"
  // A new formatter is built on every call, so no `SimpleDateFormat` instance is shared between
  // calls.
  val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-AR"))
  // The zone is set explicitly, so the printed time does not follow the device's zone; for
  // example, an instant at 15:00 UTC prints as 12:00, because the zone is UTC-3.
  fmt.timeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")
  return "Último ingreso: ${fmt.format(Date(ms))}"
}

/**
 * Used by both the limit dialog rows and the panel cards, so any change here shows up in both
 * places.
 */
@Composable
private fun DescripcionSesion(abierta: SesionAbierta, modifier: Modifier = Modifier) {
  Column(
      modifier = modifier,
      verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    Text(
        text = abierta.nombre,
        color = Nandu950,
        fontWeight = FontWeight.SemiBold,
    )
    // Any `tipo` value other than exactly "movil" is labelled as a browser.
    val detalle =
        if (abierta.tipo == "movil") "App Android" else "Navegador"
    // Only the session flagged `actual` gets the "Este dispositivo" suffix and the semibold
    // weight.
    Text(
        text = if (abierta.actual) "$detalle · Este dispositivo" else detalle,
        color = Nandu700,
        fontSize = 12.sp,
        fontWeight = if (abierta.actual) FontWeight.SemiBold else FontWeight.Normal,
    )
    Text(
        text = textoIngresoSesion(abierta.desde),
        color = Color(0xFF5E7088),
        fontSize = 12.sp,
    )
  }
}

/** Diálogo para cuando la cuenta ya tiene el tope de sesiones abiertas. Lista los
 *  dispositivos donde ya hay sesión para que el usuario elija cuál cerrar y poder
 *  entrar en este. */
@Composable
fun LimiteSesionesDialog(
    limite: SesionesAbiertas?,
    onElegir: (String?) -> Unit,
) {
  // A null `limite` renders nothing, so the caller opens and closes this dialog by setting or
  // clearing that value.
  if (limite == null) return
  // Keying on `limite` lets the choice survive configuration changes, but a different (non-equal)
  // `limite` resets it to no selection.
  var elegida by rememberSaveable(limite) { mutableStateOf<String?>(null) }
  // The empty dismiss handler means an outside tap or Back does not close the dialog, so it only
  // leaves through the two buttons, and both report through `onElegir`.
  AlertDialog(
      onDismissRequest = {},
      title = {
        Text(
            text = "Demasiadas sesiones abiertas",
            color = Nandu950,
            fontWeight = FontWeight.SemiBold,
        )
      },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          Text(
              text =
                  "Tu cuenta ya tiene ${limite.maximo} sesiones abiertas entre navegadores y " +
                      "celulares. Elegí en qué dispositivo cerrar la sesión para entrar en " +
                      "este.",
          )
          // The 360 dp cap plus scrolling keeps a long list inside the dialog, and
          // `selectableGroup` presents the rows as one radio group.
          Column(
              modifier =
                  Modifier.heightIn(max = 360.dp)
                      .verticalScroll(rememberScrollState())
                      .selectableGroup(),
              verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            // Selection is matched by `id`, so if two sessions shared an id, both would look
            // selected.
            for (abierta in limite.sesiones) {
              Row(
                  modifier =
                      Modifier.fillMaxWidth()
                          .selectable(
                              selected = elegida == abierta.id,
                              role = Role.RadioButton,
                              onClick = { elegida = abierta.id },
                          )
                          .padding(vertical = 4.dp),
                  verticalAlignment = Alignment.CenterVertically,
              ) {
                // `onClick` is null because the whole row handles the click, which makes each row
                // a single radio target.
                RadioButton(selected = elegida == abierta.id, onClick = null)
                DescripcionSesion(abierta, Modifier.padding(start = 8.dp))
              }
            }
          }
        }
      },
      confirmButton = {
        TextButton(
            onClick = { onElegir(elegida) },
            enabled = elegida != null,
        ) {
          // The confirm button is enabled only after a row is picked, so here `onElegir` gets a
          // non-null id, while Cancelar passes null; that is how the caller tells a cancel from a
          // choice.
          Text("Cerrar sesión y entrar")
        }
      },
      dismissButton = {
        TextButton(onClick = { onElegir(null) }) { Text("Cancelar") }
      },
  )
}

/** Listado de las sesiones abiertas de la cuenta. Con multisesión se puede cerrar cada
 *  una de las sesiones de otros dispositivos, previa confirmación. */
@Composable
fun SesionesAbiertasCuenta(
    state: XqDashboardState,
    onCargar: () -> Unit,
    onCerrar: (String) -> Unit,
) {
  // Al abrir la vista (y cada vez que cambia el uid) pide cargar la lista.
  LaunchedEffect(state.uid) { onCargar() }

  // Holds the session waiting for confirmation, and while it is non-null the dialog at the end is
  // shown; plain `remember` means a configuration change drops it.
  var aConfirmar by remember { mutableStateOf<SesionAbierta?>(null) }
  // Null means no list has arrived yet, and it is a local val so Kotlin can smart-cast it below.
  val lista = state.sesionesAbiertas

  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
          text = "Sesiones abiertas",
          modifier =
              Modifier.weight(1f).semantics {
                heading()
              },
          color = Nandu950,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
      )
      // Refreshing just calls `onCargar` again, and the button stays disabled while
      // `cargandoSesiones` is true.
      TextButton(onClick = onCargar, enabled = !state.cargandoSesiones) {
        Text("Actualizar")
      }
    }

    val aviso: String? =
        when {
          // Without a list, a loading note appears only while loading; otherwise no notice is
          // shown.
          lista == null -> if (state.cargandoSesiones) "Consultando las sesiones abiertas…" else null
          // With `maximo` 5 and three sessions, the notice reads "(ahora 3 de 5)".
          lista.multisesion ->
              "Con la suscripción activa podés tener hasta ${lista.maximo} sesiones " +
                  "abiertas entre navegadores y celulares (ahora ${lista.sesiones.size} de " +
                  "${lista.maximo}). Cerrá las de los dispositivos que ya no uses."
          else ->
              "Tu cuenta puede estar abierta en un navegador y en un celular. Con la " +
                  "suscripción activa podés tener hasta ${lista.maximo} sesiones abiertas " +
                  "y cerrarlas desde acá."
        }
    if (aviso != null) {
      Text(text = aviso, color = Nandu700, fontSize = 13.sp)
    }

    // Without a list no cards are drawn, and the current device's card is tinted to stand out.
    lista?.sesiones?.forEach { abierta ->
      val shape = RoundedCornerShape(10.dp)
      Surface(
          modifier = Modifier.fillMaxWidth(),
          shape = shape,
          color = if (abierta.actual) Nandu100.copy(alpha = 0.4f) else Color.White,
          border = BorderStroke(1.dp, Nandu200),
      ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          DescripcionSesion(abierta, Modifier.weight(1f))
          // La sesión de este dispositivo no se puede cerrar desde acá.
          if (lista.multisesion && !abierta.actual) {
            // Tapping Cerrar only marks the session as pending; nothing is closed until the dialog
            // below confirms it.
            OutlinedButton(
                onClick = { aConfirmar = abierta },
                enabled = !state.cargandoSesiones,
            ) {
              Text("Cerrar")
            }
          }
        }
      }
    }

    // The same text slot shows either a normal or an error message, and red is used only when
    // `sesionesMensajeError` is set.
    state.sesionesMensaje?.let { mensaje ->
      Text(
          text = mensaje,
          color = if (state.sesionesMensajeError) Color(0xFFB91C1C) else Nandu700,
          fontSize = 13.sp,
      )
    }
  }

  // The dialog sits outside the Column and captures the pending session as `elegida`, and
  // confirming clears `aConfirmar` before calling `onCerrar`, so the dialog closes whatever the
  // close outcome is.
  aConfirmar?.let { elegida ->
    AlertDialog(
        onDismissRequest = { aConfirmar = null },
        title = {
          Text(
              text = "¿Cerrar esta sesión?",
              color = Nandu950,
              fontWeight = FontWeight.SemiBold,
          )
        },
        text = {
          Text(
              text =
                  "¿Cerrar la sesión en ${elegida.nombre}? Para volver a usar Ñandú en " +
                      "ese dispositivo habrá que iniciar sesión de nuevo.",
          )
        },
        confirmButton = {
          TextButton(
              onClick = {
                aConfirmar = null
                onCerrar(elegida.id)
              },
          ) {
            Text("Cerrar sesión")
          }
        },
        dismissButton = {
          TextButton(onClick = { aConfirmar = null }) {
            // Cancelling only clears the pending session and calls nothing.
            Text("Cancelar")
          }
        },
    )
  }
}
