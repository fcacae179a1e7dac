/*
 * Grid cell that draws one shared space's card for the current dashboard user.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.valdaro.xq.data.EspacioInfo

@Composable
fun LazyGridItemScope.EspacioGridItem(
    espacio: EspacioInfo,
    ui: XqDashboardState,
    onDejarDeCompartir: (String) -> Unit,
) {
    // Binds this space's id so the card's onStop takes no arguments.
    EspacioCard(espacio, ui.uid, onStop = { onDejarDeCompartir(espacio.id) })
}
