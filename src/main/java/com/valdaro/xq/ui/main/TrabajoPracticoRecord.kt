package com.valdaro.xq.ui.main

/**
 * vencimientoMillis and publicarEnMillis are epoch milliseconds, checked against
 * System.currentTimeMillis() by default.
 */
data class TrabajoPracticoRecord(
    val id: String,
    val ownerUid: String,
    val docenteNombre: String,
    val institucion: String,
    val turno: String,
    val division: String,
    val asignatura: String,
    val titulo: String,
    val consigna: String,
    val vencimientoMillis: Long,
    val publicado: Boolean,
    val publicarEnMillis: Long,
    val archivoNombre: String? = null,
    val archivoUrl: String? = null,
    val archivoStoragePath: String? = null,
    val createdAt: String = "",
    // Cierre manual de la entrega; si no se cierra, la entrega sigue hasta el vencimiento.
    val entregaCerrada: Boolean = false,
    // Habilita la entrega con fotos.
    val entregaConFotos: Boolean = false
) {
    /**
     * Inclusive: a due time equal to now already counts as overdue, so submissions stop at that
     * millisecond.
     */
    fun vencido(now: Long = System.currentTimeMillis()) = vencimientoMillis <= now

    /** Se publicó, ya llegó su hora, y no se cerró ni venció: se puede entregar. */
    fun entregaHabilitada(now: Long): Boolean =
        publicado && publicarEnMillis <= now && !entregaCerrada && !vencido(now)
}
