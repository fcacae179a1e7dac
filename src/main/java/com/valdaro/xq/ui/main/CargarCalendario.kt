/*
 * Invoking this object triggers ControlCalendario.cargar to load the calendar.
 */
package com.valdaro.xq.ui.main

internal class CargarCalendario(
    private val control: ControlCalendario
) : () -> Unit {
    override fun invoke() = control.cargar()
}
