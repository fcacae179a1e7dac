/*
 * Invoking this object triggers ControlCalendario.irAHoy, with no arguments.
 */
package com.valdaro.xq.ui.main

internal class IrAHoyCalendario(
    private val control: ControlCalendario
) : () -> Unit {
    override fun invoke() = control.irAHoy()
}
