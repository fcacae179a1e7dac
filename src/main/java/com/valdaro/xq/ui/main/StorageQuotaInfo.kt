package com.valdaro.xq.ui.main

/**
 * Cuota de almacenamiento de la cuenta, segun el plan:
 * pago / alumno / sin suscripción.
 */
data class StorageQuotaInfo(val plan: String, val usedBytes: Long, val limitBytes: Long) {
    /**
     * Clamped at zero when usage exceeds the limit: 120 used of 100 gives 0.
     */
    val disponibleBytes: Long get() = (limitBytes - usedBytes).coerceAtLeast(0L)
    /**
     * Integer division truncates: 999 of 1000 gives 99. A non-positive limit gives 0.
     */
    val porcentaje: Int get() = if (limitBytes > 0) ((usedBytes * 100) / limitBytes).toInt().coerceIn(0, 100) else 0
    /** ¿Caben [sizeBytes] más en la cuota? (usado + tamaño <= límite). */
    fun permite(sizeBytes: Long): Boolean = usedBytes + sizeBytes <= limitBytes
    val planLabel: String get() = when (plan) {
        "pago" -> "cuenta paga"
        "alumno" -> "cuenta de alumno"
        else -> "cuenta sin suscripción"
    }
}
