package com.valdaro.xq.ui.main

/**
 * Invoking passes all three arguments unchanged to guardarHorario on the captured control.
 */
internal class AccionesInformacionGuardarHorario(control: ControlInformacion) : kotlin.jvm.functions.Function3<com.valdaro.xq.ui.main.HorarioClase, kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>, kotlin.Unit> by control::guardarHorario
