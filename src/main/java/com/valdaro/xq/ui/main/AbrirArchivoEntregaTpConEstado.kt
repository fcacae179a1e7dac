/*
 * Opens a submitted assignment file and reports any failure through the UI error state, clearing
 * the downloading flag however the attempt ends.
 */
package com.valdaro.xq.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun abrirArchivoEntregaTpConEstado(
    contexto: Context,
    tpId: String,
    entrega: EntregaTpRecord,
    errorState: MutableState<String?>,
    descargandoState: MutableState<Boolean>
) {
    try {
        abrirArchivoEntregaTp(contexto, tpId, entrega)
    } catch (error: CancellationException) {
        // Cancellation has to reach the coroutine instead of being shown as an error.
        throw error
    } catch (_: ActivityNotFoundException) {
        errorState.value = "No hay una aplicación para abrir el archivo."
    } catch (error: Exception) {
        // Uses the exception's own message, falling back to a generic Spanish text when it has
        // none.
        errorState.value = error.message ?: "No se pudo abrir el archivo."
    } finally {
        // Clears the flag even when cancellation is rethrown.
        descargandoState.value = false
    }
}
