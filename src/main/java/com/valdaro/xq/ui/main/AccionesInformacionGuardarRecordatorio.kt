package com.valdaro.xq.ui.main

/**
 * Invoking passes all three arguments unchanged to guardarRecordatorio on the captured control.
 */
internal class AccionesInformacionGuardarRecordatorio(control: ControlInformacion) : kotlin.jvm.functions.Function3<com.valdaro.xq.ui.main.RecordatorioClases, kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>, kotlin.Unit> by control::guardarRecordatorio
