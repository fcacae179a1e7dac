/*
 * Holds button-content lambdas for the profile photo actions. Each is built once through
 * composableLambdaInstance and cast to a Function3 of RowScope, Composer and Int, which fits the
 * RowScope content slot of a Material button. Each one ignores the RowScope receiver and shows a
 * fixed Spanish label.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas for the button labels of the profile photo views.
internal object ComposableSingletonsFotoPerfilViews {
  /**
   * Passing false makes this lambda untracked, which suits it because the body reads no state and
   * always draws the same text.
   */
  val botonElegirImagen: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1484733703,
      false) @Composable { _: RowScope -> Text("Elegir imagen") } as Function3<RowScope, Composer, Int, Unit>

  val botonTomarFoto: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-309377296,
      false) @Composable { _: RowScope -> Text("Tomar foto") } as Function3<RowScope, Composer, Int, Unit>

  val botonQuitarFoto: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2117096545,
      false) @Composable { _: RowScope -> Text("Quitar foto") } as Function3<RowScope, Composer, Int, Unit>
}
