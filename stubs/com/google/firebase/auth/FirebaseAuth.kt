// Stand-in for com.google.firebase.auth.FirebaseAuth: the app's side of sign-in, served by AuthServer.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Volatile
    internal var languageCode: String? = null

    fun setLanguageCode(languageCode: String?) {
        this.languageCode = languageCode
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signIn { AuthServer.signIn(email, password) to emptyMap() }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signIn { AuthServer.signUp(email, password) to emptyMap() }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signIn { AuthServer.signInWithGoogle(credential) to emptyMap() }

    fun signInWithCustomToken(token: String): Task<AuthResult> =
        signIn { AuthServer.signInWithCustomToken(token) }

    fun sendPasswordResetEmail(email: String): Task<Void> =
        done { AuthServer.sendPasswordReset(email, languageCode) }

    fun signOut() {
        currentUser = null
    }

    internal fun forget() {
        currentUser = null
        languageCode = null
    }

    /** The same uid keeps its FirebaseUser object, refreshed with the new sign-in's claims. */
    private fun signIn(block: () -> Pair<AuthServer.Account, Map<String, Any>>): Task<AuthResult> = try {
        val (account, claims) = block()
        val user = currentUser?.takeIf { it.uid == account.uid } ?: FirebaseUser(account.uid)
        user.signedIn(account, claims)
        currentUser = user
        // Here the task is already complete when it is returned, whereas the real FirebaseAuth
        // completes it later, after its call to the service.
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

internal fun done(action: () -> Unit): Task<Void> = try {
    action()
    Tasks.forResult<Void>(null)
} catch (e: Exception) {
    Tasks.forException(e)
}
