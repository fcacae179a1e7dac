package com.valdaro.xq.ui.main

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.signInWithEmailCoroutine(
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
        // The stored email is the cleaned input, not the user's email. The wait ends with the
        // sign-in, so the welcome step can save the profile.
        _dashboardState.update {
            it.copy(
                isLoggedIn = true,
                uid = user.uid,
                docenteNombre = user.displayName.orEmpty(),
                docenteEmail = cleanEmail,
                feedbackMessage = null,
                isAuthenticating = false
            )
        }
        // The verification email is requested only for new accounts, never on plain sign-in.
        if (isRegister) pedirCorreoVerificacion(user, completarNombre = true)
        startMobileSession(user.uid, true)
    } catch (error: CancellationException) {
        // Cancellation is rethrown untouched, so it is neither logged nor shown as an auth error.
        throw error
    } catch (error: Exception) {
        registrarErrorAuth("ingresar con correo", error)
        _dashboardState.update { it.copy(isAuthenticating = false) }
        setFeedback(
            mensajeErrorAutenticacion(codigoErrorAuth(error)),
            true
        )
    }
}
