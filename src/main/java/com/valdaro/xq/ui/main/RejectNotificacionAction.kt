/*
 * Binds one notification to the reject callback, giving a no-argument function that forwards that
 * notification.
 */
package com.valdaro.xq.ui.main

import com.valdaro.xq.data.NotificacionRecord

/** Notificaciones: accion Reject, aplicada sobre [notif]. */
private class RejectNotificacionAction(
    private val onReject: (com.valdaro.xq.data.NotificacionRecord) -> Unit,
    private val notif: NotificacionRecord,
) : () -> Unit {
    override fun invoke() = onReject(notif)
}
