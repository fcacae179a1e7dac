package com.valdaro.xq.ui.main

import com.valdaro.xq.data.NotificacionRecord

/** Notificaciones: clave del elemento en la posicion [i], via [key]. */
private class NotificacionesKeyLookup(
    private val key: (NotificacionRecord) -> Any,
    private val items: List<NotificacionRecord>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i falls outside the range of items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
