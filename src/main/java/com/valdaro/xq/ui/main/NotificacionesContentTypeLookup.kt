package com.valdaro.xq.ui.main

import com.valdaro.xq.data.NotificacionRecord

/** Notificaciones: tipo de contenido del elemento en la posicion [i], via [contentType]. */
private class NotificacionesContentTypeLookup(
    private val contentType: (NotificacionRecord) -> Any?,
    private val items: List<NotificacionRecord>,
) : (Int) -> Any? {
    /**
     * Resolves position to record first, so an out-of-range i throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
