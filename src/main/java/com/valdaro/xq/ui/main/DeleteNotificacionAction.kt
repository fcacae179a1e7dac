/*
 * Binds one notification to the delete callback, giving a no-argument function that forwards that
 * notification.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.NotificacionRecord

/** Notificaciones: accion Delete, aplicada sobre [notif]. */
private class DeleteNotificacionAction(
    private val onDelete: (com.valdaro.xq.data.NotificacionRecord) -> Unit,
    private val notif: NotificacionRecord,
) : () -> Unit {
    override fun invoke() = onDelete(notif)
}
