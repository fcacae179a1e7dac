package com.valdaro.xq.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The dashboard builds one per section for its floating button.
 */
internal class AccionFlotante(
    val texto: String,
    val icono: ImageVector,
    val onClick: () -> Unit,
)
