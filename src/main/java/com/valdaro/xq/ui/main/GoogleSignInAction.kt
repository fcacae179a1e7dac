/*
 * Runs Google sign-in through Credential Manager and passes the resulting ID token to
 * MainScreenViewModel. invoke sets the view model's authenticating flag, then gets a token from
 * requestGoogleIdToken. The first request uses a Google ID option; if no credential is found, it
 * retries with the Sign in with Google option. Each failure path clears the flag, and every
 * failure except user or coroutine cancellation also reports a message.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.content.res.Resources

import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCustomCredentialOption
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class GoogleSignInAction(
    private val context: Context,
    private val resources: Resources,
    private val viewModel: MainScreenViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val activityContext = context.findActivityContext()
        val credentialManager = CredentialManager.create(activityContext)
        // getIdentifier returns 0 when no string resource named default_web_client_id exists;
        // takeIf turns that 0 into null, so the literal fallback is used.
        val serverClientId =
            resources
                .getIdentifier("default_web_client_id", "string", context.packageName)
                .takeIf { it != 0 }
                ?.let { resources.getString(it) }
                ?: "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        // Set before the request; this method clears it only on the failure paths below.
        viewModel.marcarAutenticando(true)
        try {
            val idToken =
                try {
                    requestGoogleIdToken(
                        serverClientId = serverClientId,
                        credentialManager = credentialManager,
                        activityContext = activityContext,
                        requestEnrollCredential = false
                    )
                } catch (e: NoCredentialException) {
                    // Sin credenciales disponibles, se reintenta con el flujo de Sign in with Google.
                    requestGoogleIdToken(
                        serverClientId = serverClientId,
                        credentialManager = credentialManager,
                        activityContext = activityContext,
                        requestEnrollCredential = true
                    )
                }
            viewModel.signInWithGoogleIdToken(idToken)
        } catch (e: GetCredentialCancellationException) {
            // The user dismissed the picker, so the flag is cleared without an error message.
            viewModel.marcarAutenticando(false)
        } catch (e: NoCredentialException) {
            // Reached when the retry with the Sign in with Google option also finds no credential.
            viewModel.marcarAutenticando(false)
            viewModel.reportAuthError(
                "No hay ninguna cuenta de Google en este celular. Agregala desde Ajustes o ingresá con tu correo."
            )
        } catch (e: CancellationException) {
            // Must come before the generic Exception catch so coroutine cancellation is rethrown
            // instead of being reported as a sign-in error.
            viewModel.marcarAutenticando(false)
            throw e
        } catch (e: Exception) {
            viewModel.marcarAutenticando(false)
            viewModel.reportAuthError(
                "No se pudo usar tu cuenta de Google. Revisá tu conexión y probá de nuevo, o ingresá con tu correo."
            )
        }
    }

    private suspend fun requestGoogleIdToken(
        serverClientId: String,
        credentialManager: CredentialManager,
        activityContext: Context,
        requestEnrollCredential: Boolean
    ): String {
        val option: GetCustomCredentialOption =
            if (requestEnrollCredential) {
                GetSignInWithGoogleOption.Builder(serverClientId = serverClientId).build()
            } else {
                // Offers every Google account on the device, not only previously authorized ones,
                // and never signs in until the user picks an account.
                GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(false)
                    .setServerClientId(serverClientId)
                    .build()
            }

        val request =
            GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()

        val result = credentialManager.getCredential(activityContext, request)
        // Parses the returned credential data as a Google ID token; if parsing fails, the
        // exception reaches the generic Exception catch in invoke.
        return GoogleIdTokenCredential.createFrom(result.credential.data).idToken
    }
}
