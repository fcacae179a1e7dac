/*
 * Picks the image button label from whether the question currently shows an image.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun TextoBotonImagen(
    tieneImagen: Boolean,
): @Composable RowScope.() -> Unit = {
        Text(if (tieneImagen) "Cambiar imagen" else "Agregar imagen")
}
