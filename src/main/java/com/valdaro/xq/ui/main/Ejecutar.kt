package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs an evaluativo action in the background with the shared busy flag and error message. */
internal fun ejecutar(scope: CoroutineScope, ocupado: MutableState<Boolean>, mensaje: MutableState<String?>, accion: suspend () -> Unit) {
    scope.launch {
        try { ocupado.value = true; mensaje.value = null; accion() } catch (e: Exception) { mensaje.value = e.message ?: "Hubo un error." } finally { ocupado.value = false }
    }
}
