/*
 * Holds one lambda per fixed Spanish label, each stored once in a val so every use shares the same
 * instance. Lambdas with a RowScope receiver fit slots that take row content, such as Material 3
 * button content, while the plain ones fit slots typed as a bare composable function. None reads
 * state or parameters, so each always shows the same text.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composables sin captura usados por CorreccionTpViews.kt: las etiquetas de los botones y los
 * textos del diálogo de descarte del flujo de corrección.
 */
object `ComposableSingletons$CorreccionTpViewsKt` {
  /**
   * The Text does not use the RowScope receiver; the receiver is there only so the type matches
   * row-content slots.
   */
  internal val botonCerrarCorreccion: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Cerrar",
    )
  }

  /**
   * Same label as botonReintentarFoto but a separate val, so editing one leaves the other
   * unchanged.
   */
  internal val botonReintentarCorreccion: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Reintentar",
    )
  }

  internal val botonQuitarComentarioAudio: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Quitar",
    )
  }

  // Título del diálogo de descarte
  internal val tituloDescartarCambios: @Composable () -> Unit = {
    Text(text = "¿Descartar los cambios?")
  }

  // Cuerpo del diálogo de descarte
  internal val textoDescartarCambios: @Composable () -> Unit = {
    Text(
      text = "Los cambios que todavía no publicaste se van a perder.",
    )
  }

  internal val botonDescartarCambios: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Descartar",
    )
  }

  internal val botonSeguirCorrigiendo: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Seguir corrigiendo",
    )
  }

  /**
   * Lacks the RowScope receiver, so it cannot be passed where row content is expected, only to
   * bare composable slots.
   */
  internal val tituloNotaDeAudio: @Composable () -> Unit = {
    Text(
      text = "Nota de audio",
    )
  }

  internal val botonCancelarNotaDeAudio: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Cancelar",
    )
  }

  internal val botonMoverFotoAntes: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Mover antes",
    )
  }

  internal val botonMoverFotoDespues: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Mover después",
    )
  }

  internal val botonAgregarPunto: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Agregar punto",
    )
  }

  internal val botonFotoAnterior: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Anterior",
    )
  }

  internal val botonFotoSiguiente: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Siguiente",
    )
  }

  /**
   * Label text only; what gets undone is decided by whoever passes this lambda in.
   */
  internal val botonDeshacerTrazo: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Deshacer trazo",
    )
  }

  internal val botonReintentarFoto: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Reintentar",
    )
  }
}
