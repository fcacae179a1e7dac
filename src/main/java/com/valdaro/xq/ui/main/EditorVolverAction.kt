/*
 * Wraps the volver call in a reusable no-argument function object, passing along the busy and
 * unsaved flags, the back callback and both shared states.
 */
package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

internal class EditorVolverAction(
    private val ocupado: Boolean,
    private val sinGuardar: Boolean,
    private val onVolver: () -> Unit,
    private val preparando: MutableState<Boolean>,
    private val confirmacion: MutableState<ConfirmacionMultiple?>,
) : () -> Unit {
    override fun invoke() {
            volver(ocupado, sinGuardar, onVolver, preparando, confirmacion)
        }
}
