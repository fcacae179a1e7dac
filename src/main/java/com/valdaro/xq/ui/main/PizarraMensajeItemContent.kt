/*
 * Renders one scheduled-message row of a lazy list: the record at the given index goes to
 * MensajeProgramadoCard with the free flag and an action callback.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PizarraMensajeItemContent(
    private val items: List<MensajeProgramadoRecord>,
    private val programadoEnProceso: String?,
    private val onProgramado: (MensajeProgramadoRecord, String, Long?) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Actions are only available while no scheduled message is being processed.
        val programadoLibre = programadoEnProceso == null
        // Keyed on onProgramado and msg, the remembered lambda stays the same across
        // recompositions, and it binds msg so the card only supplies the action and time.
        val onProgramadoAccion = remember(onProgramado, msg) {
            { accion: String, hora: Long? -> onProgramado(msg, accion, hora) }
        }
        MensajeProgramadoCard(
            msg,
            programadoLibre,
            onProgramadoAccion,
        )
    }
}
