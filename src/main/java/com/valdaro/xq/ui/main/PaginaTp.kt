package com.valdaro.xq.ui.main

// Una página: su identidad y su contenido (trazos y pines).
data class PaginaTp(
    val id: String,
    val trazos: List<TrazoTp> = emptyList(),
    val pines: List<PinTp> = emptyList(),
)
