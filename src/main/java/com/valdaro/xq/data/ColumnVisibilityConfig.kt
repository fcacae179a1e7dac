/*
 * Holds flags that say which columns are shown.
 */
package com.valdaro.xq.data

/**
 * By default dni is hidden, while asistencia and definitiva are shown.
 */
data class ColumnVisibilityConfig(
    val dni: Boolean = false,
    val asistencia: Boolean = true,
    val definitiva: Boolean = true
)
