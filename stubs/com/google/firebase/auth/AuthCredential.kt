// Stand-in for the Firebase Auth credentials the app builds: a Google ID token.
package com.google.firebase.auth

class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID, idToken)
}
