package com.valdaro.xq.ui.main

import androidx.compose.runtime.MutableState

private suspend fun guardarPromedioFinal(
    onGuardar: suspend (List<String>?) -> Boolean,
    seleccion: MutableState<ArrayList<String>>,
    automatico: MutableState<Boolean>
): Boolean {
    // toList copies the selection, so the callee gets a list later edits cannot change.
    val parciales = seleccion.value.toList()
    // In automatic mode no explicit selection is passed
    return onGuardar(if (automatico.value) null else parciales)
}
