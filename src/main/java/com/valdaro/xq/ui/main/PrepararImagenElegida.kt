/*
 * Prepares a picked image from a Uri and stores it under the question id, reporting failures
 * through mensaje. Cancellation is rethrown, and preparando is cleared on every exit path.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun prepararImagenElegida(
    id: String,
    contexto: Context,
    uri: Uri,
    imagenes: MutableState<Map<String, String?>>,
    mensaje: MutableState<String?>,
    preparando: MutableState<Boolean>,
) {
    try {
        // A fresh map copy is assigned instead of mutating the current one, so the state holder
        // receives a new value.
        val nextImages = imagenes.value.toMutableMap().apply {
            put(id, prepararImagenMultiple(contexto, uri))
        }
        imagenes.value = nextImages
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        mensaje.value = exception.localizedMessage ?: "No se pudo preparar la imagen."
    } finally {
        preparando.value = false
    }
}
