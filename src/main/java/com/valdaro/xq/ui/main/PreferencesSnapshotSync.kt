package com.valdaro.xq.ui.main

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.valdaro.xq.fcm.FcmCourseManager

/** Aplica a las pizarras del alumno la elección de avisos guardada en este equipo. */
object PreferencesSnapshotSync {
    suspend fun alumnoSyncWork(context: Context) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Runs in the background: a failure leaves the subscriptions as they were.
        runCatching {
            FcmCourseManager.syncStudentBoards(
                context,
                uid,
                subscribe = FcmCourseManager.studentNotificationsEnabled(context, uid)
            )
        }
    }
}
