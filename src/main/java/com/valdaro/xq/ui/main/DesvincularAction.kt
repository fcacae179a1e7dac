package com.valdaro.xq.ui.main

/**
 * Binds one row to onDesvincular, giving a no-argument action that passes that row.
 */
private class DesvincularAction(
    private val onDesvincular: (VinculoAlumnoPlanilla) -> Unit,
    private val fila: VinculoAlumnoPlanilla,
) : () -> Unit {
    override fun invoke() = onDesvincular(fila)
}
