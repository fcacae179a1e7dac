/*
 * Exposes control.guardarHorario, taking a HorarioClase and two callbacks, as a function object.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionGuardarHorario(control: ControlInformacion) : (HorarioClase, () -> Unit, (String) -> Unit) -> Unit by control::guardarHorario
