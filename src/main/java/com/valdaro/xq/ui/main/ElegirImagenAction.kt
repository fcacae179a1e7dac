/*
 * Starts picking an image for one question by recording that question's id in shared state and
 * opening the launcher for any image type.
 */
package com.valdaro.xq.ui.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ElegirImagenAction(
    private val pregunta: PreguntaMultiple,
    private val elegirImagen: ManagedActivityResultLauncher<String, Uri?>,
    private val preguntaImagen: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                // The launcher's result is only a Uri?, so the question id has to be stored before
                // launching.
                preguntaImagen.value = pregunta.id
                elegirImagen.launch("image/*")
            }
}
