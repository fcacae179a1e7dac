package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord

/**
 * Suspend adapter that returns the result of guardarNotaFinal unchanged.
 */
internal class GuardarNotaFinalReference(
    private val viewModel: MainScreenViewModel,
) : suspend (AlumnoRecord, String) -> Boolean {
    override suspend fun invoke(
        p1: AlumnoRecord,
        p2: String,
    ): Boolean {
        return viewModel.guardarNotaFinal(p1, p2)
    }
}
