/*
 * Holds composable lambdas that draw fixed Spanish labels, icons and a progress bar, passed as
 * slot content into lists, buttons and dialogs. The receiver type decides where each fits:
 * LazyItemScope values are lazy-list item bodies, RowScope values are button content, and values
 * with no receiver fill icon, header or text slots. As top-level vals, each lambda is created once
 * and shared by every caller, with no state.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

 /**
  * fillMaxWidth makes the indicator span the whole list row.
  */
 val linearProgressItem: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Nandu600)
}

 /**
  * The RowScope receiver matches the content parameter of Material3 buttons.
  */
 val reintentarButtonText: @Composable RowScope.() -> Unit = { Text("Reintentar", color = Nandu700) }

 val noFechasText: @Composable LazyItemScope.() -> Unit = {
    Text("No hay fechas este día.", color = grisTexto, fontSize = 13.sp)
}

// The "next" icon mirrored horizontally serves as the "previous" arrow.
 val mesAnteriorIcon: @Composable () -> Unit = {
    Icon(Iconos.siguiente, "Mes anterior", modifier = Modifier.scale(-1f, 1f), tint = Nandu700)
}

 /**
  * Unlike mesAnteriorIcon, no scale is applied, so the same icon keeps its own direction.
  */
 val mesSiguienteIcon: @Composable () -> Unit =
    @Composable { Icon(Iconos.siguiente, "Mes siguiente", tint = Nandu700) }

 val hoyText: @Composable RowScope.() -> Unit = { Text("Hoy", color = Nandu700) }

 val actualizarText: @Composable RowScope.() -> Unit = { Text("Actualizar", color = Nandu700) }

 /**
  * Only this label and verTrabajoText use SemiBold, which sets them apart from the plain Nandu700
  * labels.
  */
 val entrarClaseText: @Composable RowScope.() -> Unit =
    @Composable { Text("Entrar a la clase", color = Nandu700, fontWeight = FontWeight.SemiBold) }

 val verTrabajoText: @Composable RowScope.() -> Unit =
    @Composable { Text("Ver trabajo práctico", color = Nandu700, fontWeight = FontWeight.SemiBold) }

 val editarText: @Composable RowScope.() -> Unit = { Text("Editar", color = Nandu700) }

 /**
  * rojoTexto sets the destructive action apart from the Nandu700 actions.
  */
 val eliminarText: @Composable RowScope.() -> Unit = { Text("Eliminar", color = rojoTexto) }

 val quitarText: @Composable RowScope.() -> Unit = { Text("Quitar", color = Nandu700) }

 /**
  * No color is set, so the text takes the content color of the enclosing button, unlike the
  * Nandu700 labels.
  */
 val elegirText: @Composable RowScope.() -> Unit = { Text("Elegir") }

 val cancelarText: @Composable RowScope.() -> Unit = { Text("Cancelar", color = Nandu700) }

 val quitarHoraText: @Composable RowScope.() -> Unit = { Text("Quitar", color = Nandu700) }

 /**
  * Like elegirText, no color is given, so the enclosing button's content color applies.
  */
 val listoText: @Composable RowScope.() -> Unit = { Text("Listo") }

 val cancelarDialogText: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancelar", color = Nandu700) }

 val horaHeader: @Composable () -> Unit =
    @Composable { Text("Hora", color = Nandu950, fontWeight = FontWeight.Bold) }

 /**
  * Draws nothing, for slots whose parameter type requires a lambda even when no content is wanted.
  */
 val emptyLambda: @Composable () -> Unit =
    @Composable {}

 val tituloText: @Composable () -> Unit = { Text("Título") }

 /**
  * The text is fixed, so every caller shows the same wording.
  */
 val evaluacionText: @Composable () -> Unit =
    @Composable { Text("Evaluación de la Unidad 2") }

 val detalleText: @Composable () -> Unit = { Text("Detalle (opcional)") }

 val cancelarFormularioText: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancelar", color = Nandu700) }
