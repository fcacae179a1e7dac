package com.valdaro.xq.ui.main

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/** Refresca usuario, comprueba que el correo esté verificado y lo publica. */
internal suspend fun MainScreenViewModel.comprobarCorreoVerificadoLambda(user: FirebaseUser) {
    try {
        // reload → usuario actual con el mismo uid y correo verificado → refresh del ID token → publicar.
        user.reload().await()
        val auth = getAuth() ?: return
        // Returns silently if the signed-in user changed or the email is still unverified; no
        // feedback is shown.
        val actual = auth.currentUser?.takeIf { it.uid == user.uid && it.isEmailVerified } ?: return
        // Forced refresh so the ID token reflects the verified email before publishing.
        actual.getIdToken(true).await()
        publicarConfirmacionCorreo(user, verificado = true)
        setFeedback("Listo: tu correo quedó verificado.", false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        registrarErrorAuth("comprobar el correo", e)
    }
}
