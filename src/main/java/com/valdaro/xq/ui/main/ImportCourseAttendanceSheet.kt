/*
 * Writes each student's course attendance to the repository one call at a time.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.AlumnoRecord

internal suspend fun importCourseAttendanceSheet(
    updatedList: List<AlumnoRecord>,
    updatedPercentForAll: Int?,
    model: MainScreenViewModel,
    state: XqDashboardState
) {
    updatedList.forEach { alumno ->
        val changes = mutableMapOf<String, Any>("asisMat" to alumno.asisMat)
        // Only the presence of the shared percentage matters here; when present, each student's
        // own asisTot is sent too.
        if (updatedPercentForAll != null) {
            changes["asisTot"] = alumno.asisTot
        }
        model.dataRepository.updateAlumno(state.uid, alumno, changes)
    }
}
