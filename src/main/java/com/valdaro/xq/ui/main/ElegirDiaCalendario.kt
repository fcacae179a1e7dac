/*
 * Forwards the chosen day, passed as a String, to ControlCalendario.elegirDia.
 */
package com.valdaro.xq.ui.main

internal class ElegirDiaCalendario(
    private val control: ControlCalendario
) : (String) -> Unit {
    override fun invoke(dia: String) = control.elegirDia(dia)
}
