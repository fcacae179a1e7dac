/*
 * Forwards a course filter to ControlCalendario.filtrar, where null is passed through.
 */
package com.valdaro.xq.ui.main

internal class FiltrarCalendario(
    private val control: ControlCalendario
) : (CursoDestinoOption?) -> Unit {
    override fun invoke(curso: CursoDestinoOption?) = control.filtrar(curso)
}
