/*
 * Bundles an optional identifier, an optional course option and a tab index that defaults to 0.
 */
package com.valdaro.xq.ui.main

data class AvisoPizarra(
    val pizarraId: String?,
    val curso: CursoDestinoOption?,
    val tab: Int = 0
)
