package com.valdaro.xq.ui.main

// Miembro de una pizarra y si puede escribir en ella.
internal data class MiembroPizarra(
    val uid: String,
    val nombre: String,
    val puedeEscribir: Boolean = false,
)
