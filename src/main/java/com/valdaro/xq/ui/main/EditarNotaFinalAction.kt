/*
 * Binds one AlumnoRecord to a callback as a no-argument action that forwards it.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord

private class EditarNotaFinalAction(
    private val onEditarNotaFinal: (AlumnoRecord) -> Unit,
    private val alumno: AlumnoRecord
) : () -> Unit {
    override fun invoke() {
        onEditarNotaFinal(alumno)
    }
}
