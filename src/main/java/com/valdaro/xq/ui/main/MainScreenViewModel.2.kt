package com.valdaro.xq.ui.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

// This part of MainScreenViewModel handles the email verification flow: requesting the
// verification email, checking whether it was confirmed, mapping auth errors to codes,
// and showing messages.
// Used here, declared in other parts:
//   fun getAuth(): FirebaseAuth?
//   fun setFeedback(message: String, isError: Boolean)
class MainScreenViewModel : ViewModel() {

    private val _dashboardState = MutableStateFlow(XqDashboardState())

    /** -------------------------------------------------------------------------
     * 📣 MENSAJES DE PROCESO
     * -------------------------------------------------------------------------*/
    /** Muestra un aviso al usuario. */
    fun mostrarAviso(mensaje: String, esError: Boolean = false) {
        setFeedback(mensaje, esError)
    }

    /** -------------------------------------------------------------------------
     * 📩 Verificación del correo
     * -------------------------------------------------------------------------*/
    /** Pide el correo si la cuenta todavía no confirmó la dirección. */
    private fun pedirCorreoVerificacion(usuario: FirebaseUser, completarNombre: Boolean) {
        val email = usuario.email?.takeIf(String::isNotBlank) ?: return
        // Only a record with the same uid counts; one left by another account is ignored.
        val estado = _dashboardState.value.verificacionCorreo?.takeIf { it.uid == usuario.uid }
        if (usuario.isEmailVerified || estado?.enviando == true) return
        if (estado?.enviado == true) return
        // Marks the send as in progress before launching, so a second call arriving before the
        // coroutine runs returns at the check above.
        publicarEstadoCorreo(usuario) { it.copy(enviando = true) }
        viewModelScope.launch {
            try {
                // Los correos de Firebase salen en español.
                getAuth()?.setLanguageCode("es")
                // A stalled name completion waits at most 8 s; withTimeoutOrNull then returns null
                // and the email is still sent.
                if (completarNombre) withTimeoutOrNull(8_000L) { pedirNombreVerificacion() }
                // Si Firebase rechaza el enlace de regreso, se envía el correo simple.
                try {
                    usuario.sendEmailVerification(
                        ActionCodeSettings.newBuilder()
                            .setUrl("https://app.example/")
                            .build()
                    ).await()
                } catch (error: FirebaseAuthException) {
                    registrarErrorAuth("verificar el correo con regreso", error)
                    usuario.sendEmailVerification().await()
                }
                publicarEstadoCorreo(usuario) { it.copy(enviando = false, enviado = true) }
                // Skips the message if another account signed in while the send was running.
                if (_dashboardState.value.uid == usuario.uid)
                    setFeedback("Te enviamos un correo a $email para verificar que es tuyo. Revisá también el spam.", false)
                // Un nuevo envío queda disponible al cabo de un minuto.
                delay(60_000L)
                // Reopens sending after the one-minute cooldown; until then the enviado check
                // blocks resends.
                publicarEstadoCorreo(usuario) { it.copy(enviado = false) }
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of reporting it as
                // a send error.
                throw error
            } catch (error: Exception) {
                registrarErrorAuth("verificar el correo", error)
                // Clearing enviando lets the user retry at once, since enviado was never set.
                publicarEstadoCorreo(usuario) { it.copy(enviando = false) }
                if (_dashboardState.value.uid == usuario.uid)
                    setFeedback(mensajeErrorVerificacion(codigoErrorAuth(error)), true)
            }
        }
    }

    /** Actualiza el estado del correo solo si la cuenta sigue siendo la misma. */
    private fun publicarEstadoCorreo(usuario: FirebaseUser, actualizar: (VerificacionCorreo) -> VerificacionCorreo) {
        _dashboardState.update { estado ->
            if (estado.uid != usuario.uid) return@update estado
            val actual = estado.verificacionCorreo?.takeIf { it.uid == usuario.uid }
                ?: VerificacionCorreo(usuario.uid)
            estado.copy(verificacionCorreo = actualizar(actual))
        }
    }

    /** Revisa la confirmación de la cuenta vigente. */
    fun comprobarCorreoVerificado() {
        val usuario = getAuth()?.currentUser?.takeIf { !it.email.isNullOrBlank() } ?: return
        // Publishes the locally cached flag right away; the background check follows only when it
        // is still false.
        publicarConfirmacionCorreo(usuario, usuario.isEmailVerified)
        if (!usuario.isEmailVerified) {
            viewModelScope.launch { verificarCorreoEnSegundoPlano(usuario) }
        }
    }

    /** Publica el resultado solo si la cuenta no cambió. */
    private fun publicarConfirmacionCorreo(usuario: FirebaseUser, verificado: Boolean) {
        _dashboardState.update { estado ->
            if (estado.uid != usuario.uid) return@update estado
            val actual = estado.verificacionCorreo?.takeIf { it.uid == usuario.uid }
                ?: VerificacionCorreo(usuario.uid, verificado = verificado)
            estado.copy(verificacionCorreo = actual.copy(verificado = verificado))
        }
    }

    /** Traduce la excepción a un código de error de autenticación. */
    private fun codigoErrorAuth(error: Exception): String? = when (error) {
        is FirebaseAuthException -> error.errorCode
        is FirebaseNetworkException -> "SIN_CONEXION"
        is FirebaseTooManyRequestsException -> "ERROR_TOO_MANY_REQUESTS"
        else -> null
    }

    /** Registra el error de autenticación en el log. */
    private fun registrarErrorAuth(operacion: String, error: Exception) {
        runCatching {
            // runCatching keeps a logging failure from escaping the error handler.
            Log.w("Nandu", "Error al $operacion: ${codigoErrorAuth(error) ?: error::class.java.simpleName}", error)
        }
    }

    /** Muestra un error de autenticación como mensaje. */
    fun reportAuthError(message: String) {
        setFeedback(message, true)
    }

}
