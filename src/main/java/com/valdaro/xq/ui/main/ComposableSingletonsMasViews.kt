/*
 * Holds two shapes of shared composable. Function2 lambdas of Composer and Int fit label and
 * placeholder slots that take no receiver. Function3 lambdas with a RowScope receiver fit button
 * content. Every one shows fixed Spanish text, and only the terms-and-conditions label adds its
 * own styling.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import com.valdaro.xq.ui.theme.Nandu700

// Shared composable lambdas for the labels and placeholders of the "more" views.
internal object ComposableSingletonsMasViews {
  /**
   * This lambda has no receiver, so it is cast to Function2, and the runtime passes the Composer
   * and the Int when the slot calls it.
   */
  val etiquetaCategoria: Function2<Composer, Int, Unit> = composableLambdaInstance(946313363, false) @Composable {
      Text("Categoría")
  } as Function2<Composer, Int, Unit>

  val etiquetaDescripcionDetallada: Function2<Composer, Int, Unit> = composableLambdaInstance(-1782484995, false) @Composable {
      Text("Descripción detallada")
  } as Function2<Composer, Int, Unit>

  /**
   * This longer prompt uses plain Text with no style arguments, so it takes its look from the
   * surrounding text style.
   */
  val ejemploDescribiTuIdea: Function2<Composer, Int, Unit> = composableLambdaInstance(-632652708, false) @Composable {
      Text("Describí tu idea o el problema con el mayor detalle posible...")
  } as Function2<Composer, Int, Unit>

  val botonQuitarCaptura: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1217203421,
      false) @Composable { _: RowScope -> Text("Quitar") } as Function3<RowScope, Composer, Int, Unit>

  val botonAdjuntarCaptura: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1960756634,
      false) @Composable { _: RowScope -> Text("Adjuntar captura") } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Unlike the other labels, this one sets its color to the theme value Nandu700 and its weight to
   * SemiBold, which overrides the content color the enclosing button would otherwise supply.
   */
  val botonVerTerminosYCondiciones: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-250953248,
      false) @Composable { _: RowScope -> Text(
      text = "Ver Términos y Condiciones",
      color = Nandu700,
      fontWeight = FontWeight.SemiBold,
) } as Function3<RowScope, Composer, Int, Unit>
}
