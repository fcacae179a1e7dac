/*
 * Fetches the scheduled messages for one course from the listarMensajesProgramados callable
 * function and stores them in the dashboard state, or sets errorProgramados if the call fails.
 * Both outcomes pass through cargarProgramadosVigente first, so a reply that arrives for a stale
 * uid or course leaves the state untouched.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.cargarProgramados(
    curso: CursoDestinoOption,
    uid: String,
) {
    try {
        // A reply whose data is not a map becomes null here, and that null is what
        // parseMensajesProgramados receives.
        val data = Firebase.functions("us-central1")
            .getHttpsCallable("listarMensajesProgramados")
            .call(
                mapOf(
                    "institucion" to curso.institucion,
                    "turno" to curso.turno,
                    "division" to curso.division,
                ),
            )
            .await()
            .data as? Map<*, *>
        // Results are dropped when the session or course changed meanwhile.
        _dashboardState.update { state ->
            if (!cargarProgramadosVigente(uid, curso, state)) {
                state
            } else {
                state.copy(
                    mensajesProgramados = parseMensajesProgramados(data),
                    errorProgramados = false,
                )
            }
        }
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not recorded as a load error.
        throw exception
    } catch (exception: Exception) {
        _dashboardState.update { state ->
            if (!cargarProgramadosVigente(uid, curso, state)) {
                state
            } else {
                state.copy(
                    errorProgramados = true,
                )
            }
        }
    }
}
