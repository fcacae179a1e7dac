/*
 * Saves already-updated division, subject and student records under currentState.uid, one
 * suspended call at a time and in that order.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.AsignaturaRecord
import com.valdaro.xq.data.DivisionRecord

suspend fun MainScreenViewModel.saveRenamedDivisionRecords(
    updatedDivisions: List<DivisionRecord>,
    updatedSubjects: List<AsignaturaRecord>,
    updatedStudents: List<AlumnoRecord>,
    currentState: XqDashboardState
) {
    // An exception from any save stops the remaining ones, with no rollback here of earlier
    // writes.
    updatedDivisions.forEach { dataRepository.saveDivision(currentState.uid, it) }
    updatedSubjects.forEach { dataRepository.saveAsignatura(currentState.uid, it) }
    // Each student update passes only institucion, turno, division and curso as its field map.
    updatedStudents.forEach { student ->
        dataRepository.updateAlumno(
            currentState.uid,
            student,
            mapOf(
                "institucion" to student.institucion,
                "turno" to student.turno,
                "division" to student.division,
                "curso" to student.curso
            )
        )
    }
}
