/*
 * Subscribes or unsubscribes every notification division of one course through FcmCourseManager,
 * then refreshes the subscribed topics and shows the outcome as feedback.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import com.valdaro.xq.fcm.FcmCourseManager

internal suspend fun MainScreenViewModel.toggleCourseFcmSubscription(
    curso: CursoDestinoOption,
    context: Context,
    subscribe: Boolean
) {
    // All divisions are attempted even after a failure, since each call returns a Result instead
    // of throwing.
    val results = curso.notificationDivisions.map { division ->
        FcmCourseManager.subscribeCourse(
            context,
            curso.institucion,
            curso.turno,
            division,
            subscribe
        )
    }
    // Refreshed before feedback whether or not calls failed, so partial changes still show.
    refreshSubscribedTopics(context)
    // Only the first failure's message is shown.
    val firstError = results.firstNotNullOfOrNull { it.exceptionOrNull() }
    if (firstError == null) {
        val turnoLabel = curso.turno
        val msg = if (subscribe) {
            "Notificaciones activadas para ${curso.divisionLabel} ($turnoLabel)."
        } else {
            "Notificaciones desactivadas para ${curso.divisionLabel}."
        }
        setFeedback(msg, false)
    } else {
        setFeedback(
            firstError.message ?: "No se pudo actualizar la suscripción a los avisos.",
            true
        )
    }
}
