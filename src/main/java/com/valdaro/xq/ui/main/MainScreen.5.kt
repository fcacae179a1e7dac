/*
 * Builds three private Compose pieces of the main dashboard: a floating action button, a snackbar
 * host with a rounded surface, and a body that wraps content in a panel. Each piece holds no state
 * of its own and draws from what the caller passes. The button reads an AccionFlotante, and the
 * snackbar reads a SnackbarHostState. The body forwards the view model and its state holders
 * unchanged to DashboardContent, and it is the only piece that touches the view model.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu600

// Floating action button of the dashboard; shows nothing when there is no action.
@Composable
private fun XqDashboardFab(
    flotante: AccionFlotante?
) {
    // Returning early emits nothing, so the button slot stays empty rather than showing a blank
    // button.
    if (flotante == null) return
    // Text, icon and click handler all come from one AccionFlotante, so replacing it swaps the
    // whole action. Colours are fixed to Nandu600 and white whatever the theme.
    ExtendedFloatingActionButton(
        text = {
            Text(
                text = flotante.texto,
                fontWeight = FontWeight.SemiBold
            )
        },
        icon = {
            Icon(
                imageVector = flotante.icono,
                contentDescription = null
            )
        },
        onClick = flotante.onClick,
        containerColor = Nandu600,
        contentColor = Color.White,
    )
}

/**
 * Draws whichever snackbar is currently shown by the given SnackbarHostState.
 */
@Composable
private fun XqDashboardSnackbar(
    state: SnackbarHostState
) {
    // The custom lambda replaces the default Snackbar, so only the message is drawn and any action
    // label in data.visuals is ignored.
    SnackbarHost(hostState = state) { data ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        ) {
            Text(
                text = data.visuals.message,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 13.dp),
            )
        }
    }
}

// Lays out the dashboard panel inside the scaffold padding; the panel's content is DashboardContent.
@Composable
private fun XqDashboardBody(
    showPanel: Boolean,
    state: XqDashboardState,
    model: MainScreenViewModel,
    isEditing: Boolean,
    isSelecting: Boolean,
    filterState: MutableState<*>,
    sortState: MutableState<*>,
    searchState: MutableState<*>,
    selectionState: MutableState<*>,
    dialogState: MutableState<*>,
    isRefreshing: Boolean,
    option: CursoDestinoOption,
    detailState: MutableState<*>,
    context: Context,
    listState: MutableState<*>,
    pageState: MutableState<*>,
    errorState: MutableState<*>,
    loadingState: MutableState<*>,
    cursorState: MutableState<*>,
    menuState: MutableState<*>,
    scrollState: State<*>,
    sheetState: State<*>,
    innerPadding: PaddingValues
) {
    // Keying remember on model keeps one function reference across recompositions, so
    // PanelDashboard gets a stable callback until the model changes.
    val onNavigate = remember(model) { model::seleccionarPestana }
    // innerPadding goes only to PanelDashboard and is not passed down to DashboardContent.
    PanelDashboard(innerPadding, showPanel, state, onNavigate) {
        // Arguments are positional, so their order must match DashboardContent's parameters. Here
        // isEditing comes before showPanel, unlike this function's own list.
        DashboardContent(
            state,
            model,
            isEditing,
            showPanel,
            isSelecting,
            filterState,
            sortState,
            searchState,
            selectionState,
            dialogState,
            isRefreshing,
            option,
            detailState,
            context,
            listState,
            pageState,
            errorState,
            loadingState,
            cursorState,
            menuState,
            scrollState,
            sheetState,
        )
    }
}
