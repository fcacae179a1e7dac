/*
 * Draws the dashboard's top and bottom bars from an XqDashboardState and sends taps to
 * MainScreenViewModel. The top bar shows a title and subtitle, a back arrow or an inert logo, and
 * a menu button for some sections. The menu button only sets a MutableState owned by the caller,
 * so the caller must draw the menu and close it. The bottom bar marks the tab that owns the active
 * section and navigates with irAPestana. Both composables only read state; the only thing they
 * keep is the remembered click lambdas.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.R
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu900

/**
 * Tab root sections hide the back arrow even when puedeVolver is true. For example, MENSAJES with
 * puedeVolver true shows the logo, while the same history on ALUMNOS shows the arrow.
 */
private val PANTALLAS_PRINCIPALES = setOf(
    DashboardSection.INICIO,
    DashboardSection.MENSAJES,
    DashboardSection.MAS
)

// =====================================================================
// Barras: superior e inferior
// =====================================================================

/**
 * Barra superior:
 *  - Flecha atras cuando hay historial y la seccion activa no es una
 *    pantalla principal; en otro caso muestra el icono de la app, inerte.
 *  - Titulo + subtitulo opcional.
 *  - Accion "Acciones" solo en calificaciones, alumnos y asistencia.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XqDashboardTopBar(
    title: String,
    subtitle: String?,
    state: XqDashboardState,
    model: MainScreenViewModel,
    actionsMenuExpanded: MutableState<Boolean>
) {
    // All icons and the title are white on Nandu900, and the subtitle sets its own Nandu100 color.
    TopAppBar(
        title = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title is limited to one line with an ellipsis so a long title cannot push
                // the action icon out of the bar.
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null subtitle leaves the title alone in the column, but an empty string would
                // still add an empty second Text.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        fontSize = 12.sp,
                        color = Nandu100,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            if (state.puedeVolver && !PANTALLAS_PRINCIPALES.contains(state.activeSection)) {
                // The click lambda is remembered with model as its key, so it is rebuilt only when
                // the view model instance changes, not on every recomposition.
                IconButton(onClick = remember(model) { { model.navigateBack() } }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Volver"
                    )
                }
            } else {
                // Sin atras disponible: marca inerte (sin navegacion), el icono
                // de la app en el slot reservado para Volver.
                Image(
                    painter = painterResource(id = R.drawable.logo_nandu_icono),
                    contentDescription = "\u00d1and\u00fa",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .padding(start = 12.dp, end = 4.dp)
                        .size(32.dp)
                        .clip(RoundedCornerShape(7.dp))
                )
            }
        },
        actions = {
            if (state.activeSection == DashboardSection.CALIFICACIONES
                || state.activeSection == DashboardSection.ALUMNOS
                || state.activeSection == DashboardSection.ASISTENCIA
            ) {
                // This only ever sets the flag to true, so whatever reads actionsMenuExpanded must
                // set it back to false to dismiss the menu.
                IconButton(onClick = remember { { actionsMenuExpanded.value = true } }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Acciones")
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Nandu900,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}

/**
 * Shows the bottom tab bar, or nothing when hideTabs is true, with one item for each
 * PestanaPrincipal value.
 */
@Composable
fun XqDashboardBottomBar(
    hideTabs: Boolean,
    state: XqDashboardState,
    model: MainScreenViewModel
) {
    // Returning before NavigationBar emits nothing, so the hidden bar takes no height at all.
    if (hideTabs) return
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 3.dp
    ) {
        // The declaration order of the enum entries sets the left-to-right order of the tabs.
        PestanaPrincipal.entries.forEach { item ->
            // Resaltado segun la pestana a la que pertenece la seccion activa.
            val selected = state.activeSection.pestana == item
            // The lambda is keyed on both model and item, so each tab keeps its own stable
            // onClick. The icon gets the whole state, while the label only gets the computed
            // selected flag.
            NavigationBarItem(
                selected = selected,
                onClick = remember(model, item) { { model.irAPestana(item) } },
                icon = { IconoPestana(item, state) },
                label = { EtiquetaPestana(item, selected) },
                colors = NavigationBarItemDefaults.colors(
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
