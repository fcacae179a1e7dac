/*
 * Lays out the image buttons for one question. The first button starts the picker and reads
 * Agregar or Cambiar depending on tieneImagen. The second button, shown only when an image is
 * displayed, clears it through QuitarImagenAction.
 */
package com.valdaro.xq.ui.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun PreguntaFlowRowContent(
    pregunta: PreguntaMultiple,
    elegirImagen: ManagedActivityResultLauncher<String, Uri?>,
    tieneImagen: Boolean,
    imagenes: MutableState<Map<String, String?>>,
    preguntaImagen: MutableState<String?>,
): @Composable FlowRowScope.() -> Unit = {
        TextButton(
            onClick = remember(pregunta, elegirImagen) { ElegirImagenAction(pregunta, elegirImagen, preguntaImagen) },
            content = TextoBotonImagen(tieneImagen),
        )
        if (tieneImagen) {
            // QuitarImagenAction stores a null entry for a saved image, hiding it in
            // PreguntaContent, or drops a pending entry, which reverts to no image.
            TextButton(onClick = remember(imagenes, pregunta) { QuitarImagenAction(pregunta, imagenes) }) {
                Text("Quitar imagen")
            }
        }
}
