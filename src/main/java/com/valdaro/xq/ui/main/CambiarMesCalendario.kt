/*
 * Forwards the chosen month number to ControlCalendario.cambiarMes without checking its range.
 */
package com.valdaro.xq.ui.main

internal class CambiarMesCalendario(
    private val control: ControlCalendario
) : (Int) -> Unit {
    override fun invoke(mes: Int) = control.cambiarMes(mes)
}
