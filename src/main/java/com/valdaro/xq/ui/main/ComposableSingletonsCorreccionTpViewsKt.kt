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
   * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
   * straight in as button content. They capture nothing, so every use shares one instance per
   * label.
   */
  internal val `lambda$1507313939`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Cerrar",
    )
  }

  internal val `lambda$1144417706`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Reintentar",
    )
  }

  internal val `lambda$_1067431121`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Quitar",
    )
  }

  // Título del diálogo de descarte
  internal val `lambda$537078591`: @Composable () -> Unit = {
    Text(text = "¿Descartar los cambios?")
  }

  // Cuerpo del diálogo de descarte
  internal val `lambda$_1545472768`: @Composable () -> Unit = {
    Text(
      text = "Los cambios que todavía no publicaste se van a perder.",
    )
  }

  internal val `lambda$_1697490312`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Descartar",
    )
  }

  internal val `lambda$_1567625734`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Seguir corrigiendo",
    )
  }

  /**
   * This is a plain () -> Unit with no RowScope receiver, so it only fits slots that take an
   * unscoped composable.
   */
  internal val `lambda$_1009294034`: @Composable () -> Unit = {
    Text(
      text = "Nota de audio",
    )
  }

  internal val `lambda$1679658537`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Cancelar",
    )
  }

  internal val `lambda$_189111963`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Mover antes",
    )
  }

  internal val `lambda$_939723172`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Mover después",
    )
  }

  internal val `lambda$_661439617`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Agregar punto",
    )
  }

  internal val `lambda$_1825319525`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Anterior",
    )
  }

  internal val `lambda$_1738375214`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Siguiente",
    )
  }

  internal val `lambda$_77862281`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Deshacer trazo",
    )
  }

  /**
   * This has the same text as the value above but is a separate value, so editing one label leaves
   * the other unchanged.
   */
  internal val `lambda$_10976581`: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "Reintentar",
    )
  }
}
