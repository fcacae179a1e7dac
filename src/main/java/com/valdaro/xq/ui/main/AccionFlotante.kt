package com.valdaro.xq.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so these actions can only be built inside this file.
 */
private class AccionFlotante(
    val texto: String,
    val icono: ImageVector,
    val onClick: () -> Unit,
)
