/*
 * Saves attendance for one date, issuing one repository update per modified alumno.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord

internal suspend fun MainScreenViewModel.saveDailyAttendance(
    modifiedAlumnos: List<AlumnoRecord>,
    uid: String,
    cleanDate: String
) {
    // getValue throws NoSuchElementException if an alumno has no entry for cleanDate, which stops
    // the remaining updates.
    modifiedAlumnos.forEach { alumno ->
        val updates = mapOf(
            "asisMat" to alumno.asisMat,
            "asisTot" to alumno.asisTot,
            "asistenciaPorFecha.$cleanDate" to alumno.asistenciaPorFecha.getValue(cleanDate)
        )
        dataRepository.updateAlumno(uid, alumno, updates)
    }
}
