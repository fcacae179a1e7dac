package com.valdaro.xq.ui.main

/**
 * Resultado de guardar la corrección de un TP: la corrección, si quedó programada, la planilla
 * (si la hay) y el aviso para mostrar.
 */
data class GuardadoCorreccionTp(
    val correccion: CorreccionTp,
    val programada: Boolean,
    val planilla: PlanillaCorreccionTp?,
    val aviso: String?
)
