package com.valdaro.xq.ui.main

// Estado de la vista "Mis pagos".
data class MisPagosEstado(
    val pagos: List<PagoCuenta> = emptyList(),
    val cargando: Boolean = false,
    val error: String? = null,
    val enviando: Boolean = false,
)
