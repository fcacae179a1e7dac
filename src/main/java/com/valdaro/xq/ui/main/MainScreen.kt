/*
 * Lays out the dashboard shell: an optional navigation rail beside a content area whose maximum
 * width depends on the active section. PanelDashboard receives the scaffold padding, a
 * side-navigation flag, the dashboard state and a tab callback. It builds one rail item per main
 * tab, marks the one matching the active section, and hosts the given content in a width-capped
 * box. Clicks are only forwarded through onPestana, so a change in selection shows up only when
 * the state passed back in changes.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu900

/**
 * The label stays on one unwrapped line with an ellipsis, so a long title cannot grow the rail
 * item. Bold marks the selected tab.
 */
@Composable
private fun EtiquetaPestana(principal: PestanaPrincipal, seleccionada: Boolean) {
    Text(
        text = principal.titulo,
        fontWeight = if (seleccionada) FontWeight.Bold else FontWeight.Medium,
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
    )
}

/** Cada pantalla conserva su aspecto móvil; en tabletas/escritorio queda
 *  centrada y con ancho acotado según la sección. */
@Composable
private fun PanelDashboard(
    padding: PaddingValues,
    navegacionLateral: Boolean,
    state: XqDashboardState,
    onPestana: (PestanaPrincipal) -> Unit,
    contenido: @Composable () -> Unit
) {
    // The padding is applied and then consumed as insets, so nested content does not add the same
    // insets again. imePadding comes after it, so the keyboard offset is added on top of the
    // scaffold padding.
    Row(
        Modifier
            .padding(padding)
            .consumeWindowInsets(padding)
            /* Evita que el teclado tape los campos de texto en las vistas del panel. */
            .imePadding()
            .fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Without side navigation no rail is drawn, and the content box takes the whole row.
        if (navegacionLateral) {
            /* Barra lateral izquierda. */
            NavigationRail(
                modifier = Modifier
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                containerColor = Nandu50,
                windowInsets = WindowInsets(0, 0, 0, 0)
            ) {
                // Items appear in the declaration order of the PestanaPrincipal entries.
                for (principal in PestanaPrincipal.entries) {
                    // An item counts as selected when the getPestana() result of the active
                    // section equals it.
                    val seleccionada = state.activeSection.getPestana() == principal
                    NavigationRailItem(
                        selected = seleccionada,
                        onClick = { onPestana(principal) },
                        icon = { IconoPestana(principal, state) },
                        label = { EtiquetaPestana(principal, seleccionada) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = Nandu900,
                            selectedTextColor = Nandu900,
                            indicatorColor = Nandu100,
                            unselectedIconColor = Color(0xFF64748B),
                            unselectedTextColor = Color(0xFF64748B)
                        )
                    )
                }
            }
        }

        /* Ancho máximo del contenido según la sección. */
        val anchoMaximo = when (state.activeSection) {
            DashboardSection.INICIO -> 1040.dp
            // Dp.Unspecified gives widthIn no upper bound, so these sections fill all the
            // available width.
            DashboardSection.ALUMNOS, DashboardSection.CALIFICACIONES, DashboardSection.ASISTENCIA, DashboardSection.CALENDARIO -> Dp.Unspecified
            else -> 760.dp
        }

        // With the rail the content gets 20 dp on each side; without it, 12 dp.
        val margenLateral = if (navegacionLateral) 20.dp else 12.dp
        // weight(1f) gives this box all the row width the rail does not use, and TopCenter centres
        // the capped inner box within it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = margenLateral, top = 10.dp, end = margenLateral),
            contentAlignment = Alignment.TopCenter
        ) {
            // The cap only applies with side navigation. Otherwise widthIn receives Unspecified,
            // so INICIO, for example, spans the full width instead of stopping at 1040 dp.
            Box(
                modifier = Modifier
                    .widthIn(max = if (navegacionLateral) anchoMaximo else Dp.Unspecified)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) { contenido() }
        }
    }
}
