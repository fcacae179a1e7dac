/*
 * Creates a Firebase email/password account, then marks the lock session as started and publishes
 * a logged-in dashboard state. It then requests email verification and starts a mobile session.
 * Failures are logged, clear the authenticating flag and show a registration error message.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.crearCuentaLambda(
    firebaseAuth: FirebaseAuth,
    correo: String,
    password: String,
) {
    try {
        val result = firebaseAuth.createUserWithEmailAndPassword(correo, password).await()
        // A null user becomes an exception, so it reaches the generic error path below.
        val user = result.user ?: error("Sin usuario")
        bloqueo?.sesionIniciada(user.uid, conContrasena = true)
        _dashboardState.update {
            it.copy(
                isLoggedIn = true,
                uid = user.uid,
                docenteNombre = "",
                docenteEmail = correo,
                feedbackMessage = null,
                isAuthenticating = false,
            )
        }
        pedirCorreoVerificacion(user, completarNombre = true)
        startMobileSession(user.uid, freshLogin = true)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an authentication error.
        throw e
    } catch (e: Exception) {
        registrarErrorAuth("crear cuenta", e)
        // Cleared here too, so a failed attempt does not leave the UI stuck in an authenticating
        // state.
        _dashboardState.update { it.copy(isAuthenticating = false) }
        setFeedback(
            mensajeErrorAutenticacion(codigoErrorAuth(e), esRegistro = true),
            isError = true,
        )
    }
}
