/*
 * Holds fixed composable lambdas that each draw one Spanish text label, used as ready-made content
 * for payment-related buttons and a refund title. Every value is created once in the object, so
 * callers pass the same lambda instance each time instead of building a new one on every
 * recomposition. Labels set only text, colour, size, underline and alignment; the surrounding
 * button or dialog supplies layout and click handling.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700

internal object ComposableSingletonsPagos {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these values can be
   * passed straight in as button content.
   */
  internal val botonBajaServicioSuscripcion: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Botón de baja de servicio",
      color = Nandu700,
      fontSize = 12.sp,
      textDecoration = TextDecoration.Underline,
      textAlign = TextAlign.Center
    )
  }

  internal val botonArrepentimientoSuscripcion: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Botón de arrepentimiento",
      color = Nandu700,
      fontSize = 12.sp,
      textDecoration = TextDecoration.Underline,
      textAlign = TextAlign.Center
    )
  }

  /**
   * Same label as botonArrepentimientoSuscripcion but without the underline. They are separate values, so
   * editing one label leaves the other unchanged.
   */
  internal val botonArrepentimientoConsumidor: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Botón de arrepentimiento",
      color = Nandu700,
      fontSize = 12.sp,
      textAlign = TextAlign.Center
    )
  }

  internal val botonBajaServicioConsumidor: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Botón de baja de servicio",
      color = Nandu700,
      fontSize = 12.sp,
      textAlign = TextAlign.Center
    )
  }

  /**
   * Uses Nandu600 instead of Nandu700 and sets no alignment, so it lines up by the row's own
   * arrangement.
   */
  internal val botonCondicionesCompletas: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Condiciones completas",
      color = Nandu600,
      fontSize = 12.sp
    )
  }

  internal val botonPedirDevolucionMisPagos: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Pedir devolución",
      fontSize = 12.sp
    )
  }

  /**
   * Same text as botonPedirDevolucionMisPagos, but without fontSize, so it takes the size from the
   * surrounding text style.
   */
  internal val botonPedirDevolucionDialogo: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Pedir devolución"
    )
  }

  internal val botonCancelarDevolucion: @Composable() (RowScope.() -> Unit) = { ->
    Text(
      text = "Cancelar",
      color = Nandu700
    )
  }

  /**
   * Has no RowScope receiver, so it fits any plain composable slot, such as a dialog title, not
   * just button content.
   */
  internal val tituloPedirDevolucion: @Composable() () -> Unit = {
    Text(
      text = "Pedir la devolución",
      fontWeight = FontWeight.Bold
    )
  }
}
