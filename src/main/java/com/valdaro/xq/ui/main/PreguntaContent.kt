/*
 * Builds the body of one question: its image when one applies and, only in editable mode, the
 * image buttons. The imagenes map decides what shows. A non-null entry is a pending image, a null
 * entry marks the saved image for removal, and no entry keeps the saved state.
 */
package com.valdaro.xq.ui.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal fun PreguntaContent(
    pregunta: PreguntaMultiple,
    api: EvaluativosMultipleApi,
    guardado: EvaluativoMultiple,
    editable: Boolean,
    imagenes: MutableState<Map<String, String?>>,
    elegirImagen: ManagedActivityResultLauncher<String, Uri?>,
    preguntaImagen: MutableState<String?>,
): @Composable () -> Unit = {
        val borrarNombre = imagenes.value[pregunta.id]
        // Shown while a new image is pending, or while the saved one has not been marked for removal.
        val tieneImagen = !(borrarNombre == null && (!pregunta.tieneImagen || pregunta.id in imagenes.value))
        if (tieneImagen) {
            // Reached for a non-null entry, which is passed as local, or for a saved image with no
            // entry; a saved image with a null entry, as QuitarImagenAction sets it, is hidden.
            ImagenPreguntaMultiple(
                api = api,
                id = guardado.id,
                preguntaId = pregunta.id,
                revision = guardado.revision,
                local = borrarNombre,
            )
        }
        if (editable) {
            // The image above shows whether or not the question is editable.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = PreguntaFlowRowContent(
                    pregunta = pregunta,
                    elegirImagen = elegirImagen,
                    tieneImagen = tieneImagen,
                    imagenes = imagenes,
                    preguntaImagen = preguntaImagen,
                ),
            )
        }
}
