/*
 * Runs a one-student-at-a-time attendance pass over the roster in the dashboard state. The cursor,
 * a finished flag and the marks, keyed by student id, all live in saveable state tied to the date.
 * The system back gesture goes to the exit callback.
 */
package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valdaro.xq.data.AlumnoRecord

/**
 * Restore casts each value back to String, so marks must be strings.
 */
private val MarcasAsistenciaSaver: Saver<Map<String, String>, Any> = mapSaver(
    save = { it.toMap() },
    restore = { raw -> raw.mapValues { it.value as String } },
)

@Composable
private fun TakeAttendanceMinimalScreen(
    state: XqDashboardState,
    dateKey: String,
    displayDate: String,
    isToday: Boolean,
    onOpenCalendar: () -> Unit,
    onRequestExit: (hasMarks: Boolean) -> Unit,
    onSaveAttendance: (String, String, Map<String, String>) -> Unit,
) {
    val students: List<AlumnoRecord> = state.alumnos
    // Keyed on date and roster size, so changing either resets the cursor to 0.
    var currentIndex by rememberSaveable(dateKey, students.size) { mutableStateOf(0) }
    var finishedMarking by rememberSaveable(dateKey) { mutableStateOf(false) }
    // Marks reset on a date change but survive a roster change.
    var currentMarks by rememberSaveable(dateKey, stateSaver = MarcasAsistenciaSaver) {
        mutableStateOf(emptyMap<String, String>())
    }
    // Tells the caller whether any mark would be lost.
    BackHandler { onRequestExit(currentMarks.isNotEmpty()) }

    // An empty roster gives bounds 0..0, so currentStudent is null.
    val boundedIndex = currentIndex.coerceIn(0, (students.size - 1).coerceAtLeast(0))
    val currentStudent = students.getOrNull(boundedIndex)

    // Records the mark for the current student and advances, or flags the end of the list
    fun mark(mark: String) {
        // Marking an empty roster does nothing.
        currentStudent ?: return
        currentMarks = currentMarks + (currentStudent.id to mark)
        // With 3 students, marking index 2 sets finishedMarking instead of advancing.
        if (boundedIndex < students.lastIndex) {
            currentIndex = boundedIndex + 1
        } else {
            finishedMarking = true
        }
    }

    // Fills the screen inside the system bars, with content aligned at the top center.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopCenter
    ) {
    }
}
