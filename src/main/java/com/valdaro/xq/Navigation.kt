/*
 * Builds a one-screen Navigation 3 stack that starts at Main and shows MainScreen with the pizarra
 * notice and its handled callback passed through; MainScreen's navigation lambda pushes keys onto
 * the same back stack that onBack pops.
 */
package com.valdaro.xq

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import kotlinx.serialization.Serializable

import com.valdaro.xq.ui.main.AvisoPizarra
import com.valdaro.xq.ui.main.MainScreen

/** La única pantalla de la pila: el tablero con su ingreso. */
@Serializable
data object Main : NavKey

/**
 * Pila de navegación cliente. **Solo hay una pantalla**: [Main].
 */
@Composable
fun MainNavigation(
    pizarra: AvisoPizarra? = null,
    onPizarraAvisoHandled: () -> Unit = {}
) {
    // The stack is remembered across recomposition, and because Main is a serializable NavKey it
    // can also be restored from saved state.
    val backStack = rememberNavBackStack(Main)

    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryProvider = entryProvider {
            entry<Main> {
                MainScreen(
                    { navKey -> backStack.add(navKey) },
                    pizarraAviso = pizarra,
                    onPizarraAvisoHandled = onPizarraAvisoHandled
                )
            }
        }
    )
}
