package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

/**
 * Referencia a cerrarEditor con el modelo, la acción de cierre y el estado de confirmación capturados.
 */
internal class CorreccionTpDialogCerrarEditor(
    private val modelo: CorreccionTpEditorModel,
    private val onCerrar: () -> Unit,
    private val confirmarCierre: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call passes the same captured model, close action and confirmation state to
     * cerrarEditor.
     */
    override fun invoke() = cerrarEditor(modelo, onCerrar, confirmarCierre)
}
