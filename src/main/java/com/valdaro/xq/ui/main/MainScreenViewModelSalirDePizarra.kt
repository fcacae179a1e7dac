/*
 * Asks the salirPizarra cloud function to remove the user from a pizarra, and updates the
 * dashboard only if the same uid is still signed in. Cancellation is rethrown, other failures
 * become error feedback, and the actualizandoMembresia flag is reset in every case.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

internal suspend fun MainScreenViewModel.salirDePizarra(
    pizarra: PizarraAlumno,
    state: XqDashboardState
) {
    try {
        Firebase.functions("us-central1")
            .getHttpsCallable("salirPizarra")
            .call(mapOf("pizarraId" to pizarra.id))
            .await()
        if (_dashboardState.value.uid == state.uid) {
            // Leaves the open pizarra view only when it shows the pizarra just exited.
            if (_dashboardState.value.pizarraCurso?.pizarraId == pizarra.id) volverAMisPizarras()
            setFeedback("Saliste de la pizarra.", false)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        if (_dashboardState.value.uid == state.uid) {
            setFeedback(exception.message ?: "No se pudo salir de la pizarra.", true)
        }
    } finally {
        // Only clear the flag if the dashboard still belongs to the same user.
        _dashboardState.update { current ->
            if (current.uid == state.uid) current.copy(actualizandoMembresia = false) else current
        }
    }
}
