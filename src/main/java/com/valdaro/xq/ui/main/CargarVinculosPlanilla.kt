/*
 * Loads the board links for one course from listarVinculosPizarra, optionally refetches the
 * students, then writes the result into the dashboard state. Students are refetched and merged
 * before the state update when the caller asks for it or the server reports newly created rows.
 * Each write first checks that uid and cursoDeLaPlanilla still match the request, so a late reply
 * for another session or course is discarded.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.cargarVinculosPlanilla(
    curso: CursoDestinoOption,
    refrescarAlumnos: Boolean,
    state: XqDashboardState,
) {
    try {
        val responseData = Firebase.functions("us-central1")
            .getHttpsCallable("listarVinculosPizarra")
            .call(
                mapOf(
                    "institucion" to curso.institucion,
                    "turno" to curso.turno,
                    "division" to curso.division,
                    "porNombre" to true,
                ),
            )
            .await()
            .data as? Map<*, *>
        val filas = leerVinculosPlanilla(responseData?.get("filas"))
        // A missing or non-numeric filasCreadas counts as 0, so it triggers no refetch on its own.
        val filasCreadas = (responseData?.get("filasCreadas") as? Number)?.toInt() ?: 0
        if (refrescarAlumnos || filasCreadas > 0) {
            val alumnos = dataRepository.fetchStudentsWithPipeline(state.uid)
            // The session changed while loading; nothing to apply.
            if (_dashboardState.value.uid != state.uid) {
                // Returning here also skips the vinculosPlanilla update below, so
                // cargandoVinculosPlanilla keeps its current value.
                return
            }
            // An empty fetch leaves allAlumnos as it was instead of clearing it.
            if (alumnos.isNotEmpty()) {
                // Keep the students that belong to a shared space next to the fresh ones.
                allAlumnos = sortAlumnosByApellido(
                    alumnos + allAlumnos.filter { alumno -> alumno.espacioId != null },
                )
                refreshAfterSharedChange()
            }
        }
        _dashboardState.update { current ->
            if (current.uid != state.uid || cursoDeLaPlanilla(current) != curso) {
                current
            } else {
                current.copy(
                    vinculosPlanilla = VinculosPlanilla(
                        curso = curso,
                        pizarraId = responseData?.get("pizarraId") as? String,
                        filas = filas,
                    ),
                    cargandoVinculosPlanilla = false,
                )
            }
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown, so only other failures set errorVinculosPlanilla.
        throw exception
    } catch (exception: Exception) {
        _dashboardState.update { current ->
            if (current.uid != state.uid || cursoDeLaPlanilla(current) != curso) {
                current
            } else {
                current.copy(
                    cargandoVinculosPlanilla = false,
                    errorVinculosPlanilla = "No se pudieron consultar los vínculos.",
                )
            }
        }
    }
}
