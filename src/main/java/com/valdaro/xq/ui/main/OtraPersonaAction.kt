package com.valdaro.xq.ui.main

/**
 * Binds one row to onOtraPersona, giving a no-argument action that passes that row.
 */
private class OtraPersonaAction(
    private val onOtraPersona: (VinculoAlumnoPlanilla) -> Unit,
    private val fila: VinculoAlumnoPlanilla,
) : () -> Unit {
    override fun invoke() = onOtraPersona(fila)
}
