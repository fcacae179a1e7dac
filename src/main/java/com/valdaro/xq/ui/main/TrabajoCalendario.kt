/*
 * Holds a task's due time, counts and stored status, and derives the current status on demand.
 */
package com.valdaro.xq.ui.main

data class TrabajoCalendario(
    val vencimientoMillis: Long,
    val publicarEnMillis: Long? = null,
    val estado: String = "habilitada",
    val pizarraId: String? = null,
    val entregado: Boolean = false,
    val entregas: Int = 0,
    val alumnos: Int = 0
) {
    /**
     * A "habilitada" task due at 1000 reads "vencida" when ahora is 1000 or later; any other
     * stored status is returned unchanged.
     */
    fun estadoAhora(ahora: Long): String =
        if (estado == "habilitada" && vencimientoMillis <= ahora) "vencida" else estado
}
