/*
 * Binds one notification to the accept callback, giving a no-argument function that forwards that
 * notification.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.NotificacionRecord

/** Notificaciones: accion Accept, aplicada sobre [notif]. */
private class AcceptNotificacionAction(
    private val onAccept: (com.valdaro.xq.data.NotificacionRecord) -> Unit,
    private val notif: NotificacionRecord,
) : () -> Unit {
    override fun invoke() = onAccept(notif)
}
