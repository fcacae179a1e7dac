/*
 * Exchanges a Google ID token for a Firebase sign-in, marks the session started in bloqueo when
 * one exists, fills the dashboard state with uid, name and email, then starts the mobile session.
 * Errors are logged, clear the authenticating flag and show a message mapped from the auth error
 * code; cancellation is rethrown.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.signInWithGoogleIdTokenCoroutine(
    idToken: String,
    firebaseAuth: FirebaseAuth
) {
    try {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val result = firebaseAuth.signInWithCredential(credential).await()
        val user = result.user ?: throw IllegalStateException("Sin usuario")
        val email = user.email.orEmpty()
        // Marcar la sesión como iniciada en el control de bloqueo.
        bloqueo?.sesionIniciada(user.uid, false)
        _dashboardState.update {
            it.copy(
                isLoggedIn = true,
                uid = user.uid,
                docenteNombre = user.displayName ?: email.substringBefore("@"),
                docenteEmail = email,
                feedbackMessage = null,
                isAuthenticating = false
            )
        }
        startMobileSession(user.uid, true)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        registrarErrorAuth("ingresar con Google", error)
        _dashboardState.update { it.copy(isAuthenticating = false) }
        setFeedback(
            mensajeErrorAutenticacion(codigoErrorAuth(error)),
            true
        )
    }
}
