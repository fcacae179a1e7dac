package com.valdaro.xq.ui.main

/**
 * pausada defaults to false, so instances start unpaused unless set.
 */
internal data class CodigoPizarra(
    val id: String,
    val codigo: String,
    val miembros: List<MiembroPizarra>,
    val pausada: Boolean = false
)
