/*
 * Runs a suspend action on a board id, shows its message or error as feedback, then clears the
 * linking marker and reloads links, each only while the dashboard uid still matches the captured
 * one.
 */
package com.valdaro.xq.ui.main

import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.resolverCoincidenciaBody(
    accion: suspend (String) -> String,
    pizarraId: String,
    state: XqDashboardState,
    mensajeError: String,
) {
    try {
        val mensaje = accion(pizarraId)
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(mensaje, false)
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of showing as an error.
        throw e
    } catch (e: Exception) {
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(e.message ?: mensajeError, isError = true)
        }
    } finally {
        // Only touch the state if the same user is still signed in.
        if (_dashboardState.value.uid == state.uid) {
            _dashboardState.update { it.copy(vinculandoAlumno = null) }
            cargarVinculosPlanilla(true)
        }
    }
}
