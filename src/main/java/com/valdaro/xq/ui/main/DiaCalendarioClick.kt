package com.valdaro.xq.ui.main

internal class DiaCalendarioClick(
    private val onDia: (String) -> Unit,
    private val elemento: ElementoCalendario,
    private val estado: EstadoCalendario
) : () -> Unit {
    /**
     * Compares the first seven characters as plain text, so both values need matching zero-padded
     * formats.
     */
    override fun invoke() {
        // Elements starting before the shown month open on that month's first day
        onDia(if (elemento.desde.take(7) < estado.mes) "${estado.mes}-01" else elemento.desde)
    }
}
