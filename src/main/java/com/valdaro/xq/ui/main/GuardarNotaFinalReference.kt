/*
 * Adapts the view model's final-grade save into a suspend function value, returning its Boolean
 * result unchanged.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord

internal class GuardarNotaFinalReference(
    private val viewModel: MainScreenViewModel,
) : suspend (AlumnoRecord, String) -> Boolean {
    override suspend fun invoke(
        fila: AlumnoRecord,
        valor: String,
    ): Boolean {
        return viewModel.guardarNotaFinal(fila, valor)
    }
}
