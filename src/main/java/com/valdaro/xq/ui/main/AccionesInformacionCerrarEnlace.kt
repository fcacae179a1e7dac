/*
 * Wraps ControlInformacion.cerrarEnlace as a no-argument function object bound to one control.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionCerrarEnlace(control: ControlInformacion) : () -> Unit by control::cerrarEnlace
