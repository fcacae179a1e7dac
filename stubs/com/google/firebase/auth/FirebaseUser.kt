// Stand-in for com.google.firebase.auth.FirebaseUser: the signed-in account as the app sees it, refreshed from AuthServer.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String) {
    var email: String? = null
        private set
    var displayName: String? = null
        private set
    var isEmailVerified: Boolean = false
        private set
    var providerData: List<UserInfo> = emptyList()
        private set

    /** Claims the sign-in added (a custom token's); they last until the next sign-in. */
    @Volatile
    private var signInClaims: Map<String, Any> = emptyMap()

    internal fun signedIn(account: AuthServer.Account, claims: Map<String, Any>) {
        signInClaims = claims
        refresh(account)
    }

    private fun refresh(account: AuthServer.Account) {
        email = account.email
        displayName = account.displayName
        isEmailVerified = account.emailVerified
        providerData = account.providers.map { provider ->
            UserInfo(provider, account.photoUrl?.takeIf { provider == GoogleAuthProvider.PROVIDER_ID }?.let(Uri::parse))
        }
    }

    fun reload(): Task<Void> = done { refresh(AuthServer.account(uid)) }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = try {
        val account = AuthServer.account(uid)
        if (forceRefresh) refresh(account)
        val claims = signInClaims + listOfNotNull(
            "sub" to uid,
            "user_id" to uid,
            email?.let { "email" to it },
            "email_verified" to isEmailVerified,
        )
        // The token is a random "id-" string and its claims are built here from the stored account
        // and the sign-in's claims, whereas the real service returns a signed JWT.
        Tasks.forResult(GetTokenResult("id-" + UUID.randomUUID(), claims))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun sendEmailVerification(): Task<Void> =
        done { AuthServer.sendVerification(uid, null, FirebaseAuth.getInstance().languageCode) }

    fun sendEmailVerification(actionCodeSettings: ActionCodeSettings): Task<Void> =
        done { AuthServer.sendVerification(uid, actionCodeSettings.url, FirebaseAuth.getInstance().languageCode) }
}

class UserInfo internal constructor(val providerId: String, val photoUrl: Uri?)

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>)
