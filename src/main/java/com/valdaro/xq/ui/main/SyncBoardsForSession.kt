/*
 * Passes the session uid and the ids of its student boards to FcmCourseManager.syncStudentBoards,
 * and returns any thrown exception as a failed Result instead of letting it propagate.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import com.valdaro.xq.fcm.FcmCourseManager

internal suspend fun syncBoardsForSession(
    context: Context,
    state: XqDashboardState,
): Result<Unit> = kotlin.runCatching {
    FcmCourseManager.syncStudentBoards(
        context = context,
        uid = state.uid,
        boardIds = state.pizarrasAlumno.map { pizarra -> pizarra.id },
        false,
    )
}
