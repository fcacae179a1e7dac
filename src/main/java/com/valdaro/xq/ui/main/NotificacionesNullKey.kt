package com.valdaro.xq.ui.main

/** Notificaciones: lambda por defecto que devuelve null para cualquier elemento. */
private object NotificacionesNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument entirely and always yields null for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
