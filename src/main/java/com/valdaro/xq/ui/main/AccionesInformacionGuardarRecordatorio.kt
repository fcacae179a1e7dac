/*
 * Exposes control.guardarRecordatorio, taking a RecordatorioClases and two callbacks, as a
 * function object.
 */
package com.valdaro.xq.ui.main

internal class AccionesInformacionGuardarRecordatorio(control: ControlInformacion) : (RecordatorioClases, () -> Unit, (String) -> Unit) -> Unit by control::guardarRecordatorio
