/*
 * Awaits the save callback, clears the in-progress flag, then calls onGuardado on success or sets
 * the error flag.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal suspend fun guardarNotasEditor(
    onGuardar: suspend () -> Boolean,
    onGuardado: () -> Unit,
    guardando: MutableState<Boolean>,
    error: MutableState<Boolean>
) {
    val guardado = onGuardar()
    guardando.value = false
    if (guardado) onGuardado() else error.value = true
}
