/*
 * Exposes control.eliminarHorario as a three-argument function object; invoking it forwards every
 * argument.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionEliminarHorario(control: ControlInformacion) : (String, () -> Unit, (String) -> Unit) -> Unit by control::eliminarHorario
