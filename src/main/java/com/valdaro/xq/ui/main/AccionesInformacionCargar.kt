/*
 * Wraps ControlInformacion.cargar as a no-argument function object; invoking it calls cargar.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionCargar(control: ControlInformacion) : () -> Unit by control::cargar
