/*
 * Exposes control.guardarTexto as a three-argument function object; invoking it forwards every
 * argument.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionGuardarTexto(control: ControlInformacion) : (String, () -> Unit, (String) -> Unit) -> Unit by control::guardarTexto
