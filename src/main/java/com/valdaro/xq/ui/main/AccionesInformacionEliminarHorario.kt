package com.valdaro.xq.ui.main

/**
 * Invoking passes all three arguments unchanged to eliminarHorario on the captured control.
 */
internal class AccionesInformacionEliminarHorario(control: ControlInformacion) : kotlin.jvm.functions.Function3<kotlin.String, kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit>, kotlin.Unit> by control::eliminarHorario
