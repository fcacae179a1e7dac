package com.valdaro.xq.ui.main

/**
 * Binds one row to onVincular, giving a no-argument action that passes that row.
 */
private class VincularAlumnoAction(private val onVincular: (VinculoAlumnoPlanilla) -> Unit, private val fila: VinculoAlumnoPlanilla) : () -> Unit {
    override fun invoke() {
        onVincular(fila)
    }
}
