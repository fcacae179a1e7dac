package com.valdaro.xq.ui.main

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

private suspend fun MainScreenViewModel.signInWithEmailCoroutine(
    isRegister: Boolean,
    firebaseAuth: FirebaseAuth,
    cleanEmail: String,
    password: String
) {
    try {
        val result = if (isRegister) {
            firebaseAuth.createUserWithEmailAndPassword(cleanEmail, password).await()
        } else {
            firebaseAuth.signInWithEmailAndPassword(cleanEmail, password).await()
        }
        // A null user goes to the catch below like any other failure, which resets signingIn and
        // shows an auth error.
        val user = result.user ?: throw IllegalStateException("Sin usuario")
        // Marcar la sesión como iniciada en el control de bloqueo.
        bloqueo?.sesionIniciada(user.uid, true)
        // The stored email is the cleaned input, not the user's email.
        _dashboardState.update {
            it.copy(
                isLoggedIn = true,
                uid = user.uid,
                displayName = user.displayName.orEmpty(),
                email = cleanEmail,
                error = null
            )
        }
        // The verification email is requested only for new accounts, never on plain sign-in.
        if (isRegister) pedirCorreoVerificacion(user)
        startMobileSession(user.uid, true)
    } catch (error: CancellationException) {
        // Cancellation is rethrown untouched, so it is neither logged nor shown as an auth error.
        throw error
    } catch (error: Exception) {
        registrarErrorAuth("ingresar con correo", error)
        // signingIn is reset here only on failure.
        _dashboardState.update { it.copy(signingIn = false) }
        setFeedback(
            mensajeErrorAutenticacion(codigoErrorAuth(error)),
            true
        )
    }
}
