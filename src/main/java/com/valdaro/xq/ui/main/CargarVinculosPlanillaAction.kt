package com.valdaro.xq.ui.main

import kotlinx.coroutines.CoroutineScope

/**
 * Vuelve a cargar los vínculos de la planilla.
 */
internal class CargarVinculosPlanillaAction(
    private val viewModel: MainScreenViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored. The reload is always forced with true.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.cargarVinculosPlanilla(true)
    }
}
