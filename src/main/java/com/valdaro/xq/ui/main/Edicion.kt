/*
 * Sealed choice of what is being edited: a class schedule carrying its HorarioClase, or one of
 * three fixed cases.
 */
package com.valdaro.xq.ui.main

private sealed interface Edicion {
    data class Horario(val horario: HorarioClase) : Edicion
    data object Recordatorio : Edicion
    data object Documento : Edicion
    data object Texto : Edicion
}
