package com.valdaro.xq.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/** Una herramienta del panel del curso. */
internal data class HerramientaCurso(
    val titulo: String,
    val descripcion: String,
    val icono: ImageVector,
    val abrir: () -> Unit,
)
