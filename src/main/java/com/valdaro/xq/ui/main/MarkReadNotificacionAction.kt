/*
 * Binds one notification to the mark-read callback, giving a no-argument function that forwards
 * that same notification.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.NotificacionRecord

/** Notificaciones: accion MarkRead, aplicada sobre [notif]. */
private class MarkReadNotificacionAction(
    private val onMarkRead: (com.valdaro.xq.data.NotificacionRecord) -> Unit,
    private val notif: NotificacionRecord,
) : () -> Unit {
    override fun invoke() = onMarkRead(notif)
}
