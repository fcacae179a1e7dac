// Stand-in for the Firebase Authentication service: accounts, custom tokens and the mails it would send, in memory.
package com.google.firebase.auth

import org.json.JSONObject
import java.util.Base64
import java.util.UUID

object AuthServer {
    class Account internal constructor(val uid: String, email: String?, val createdAtMillis: Long) {
        var email: String? = email
            internal set
        internal var password: String? = null
        var displayName: String? = null
            internal set
        var photoUrl: String? = null
            internal set
        var emailVerified = false
            internal set
        internal val providers = linkedSetOf<String>()
    }

    /** A mail the service would send; [mode] is "verifyEmail" or "resetPassword". Follow [link] with [openLink]. */
    data class Mail(val to: String, val mode: String, val link: String, val continueUrl: String?, val languageCode: String?)

    private val accounts = LinkedHashMap<String, Account>()
    private val customTokens = HashMap<String, Pair<String, Map<String, Any>>>()
    private val actionCodes = HashMap<String, Pair<String, String>>()
    private val mails = mutableListOf<Mail>()
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    // ── Test hooks ──────────────────────────────────────────────────────

    /** Creates an account (password optional: a Google-only account has none) and returns its uid. */
    @Synchronized
    fun seedAccount(
        email: String,
        password: String? = null,
        displayName: String? = null,
        emailVerified: Boolean = false,
        createdAtMillis: Long = System.currentTimeMillis(),
        uid: String = newUid(),
    ): String {
        val account = Account(uid, email.trim().lowercase(), createdAtMillis)
        account.password = password
        account.displayName = displayName
        account.emailVerified = emailVerified
        if (password != null) account.providers += "password"
        accounts[uid] = account
        return uid
    }

    /** Forgets every account, token and mail, and signs the app out. */
    @Synchronized
    fun reset() {
        accounts.clear()
        customTokens.clear()
        actionCodes.clear()
        mails.clear()
        FirebaseAuth.getInstance().forget()
    }

    val outbox: List<Mail>
        @Synchronized get() = mails.toList()

    /**
     * Follows a mail's link as its reader would: a verification link marks the address verified, a
     * reset link sets [newPassword]. Each link works once.
     */
    @Synchronized
    fun openLink(link: String, newPassword: String? = null) {
        val query = link.substringAfter('?', "").split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        // A code stays valid here until it is used, while Firebase's action codes also expire
        // after a time.
        val (uid, mode) = actionCodes[query["oobCode"]]
            ?: throw FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "El enlace ya se usó o no es válido.")
        val account = accounts[uid]
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "La cuenta ya no existe.")
        if (mode == "resetPassword") {
            checkPassword(newPassword ?: "")
            account.password = newPassword
            account.providers += "password"
        } else {
            account.emailVerified = true
        }
        actionCodes.remove(query["oobCode"])
    }

    // ── What the app's own server (the backend stand-in) asks of the service ──

    /** A token that signs [uid] in with [claims] added to its ID token. */
    @Synchronized
    fun createCustomToken(uid: String, claims: Map<String, Any> = emptyMap()): String {
        // The token is a random string kept in memory, not a signed JWT as the Admin SDK gives,
        // and here it never expires and can be used any number of times, while a real custom token
        // is valid for one hour.
        val token = "custom-" + UUID.randomUUID()
        customTokens[token] = uid to claims
        return token
    }

    /**
     * An unknown uid gives null in this stub, unlike the Admin SDK, which throws a
     * FirebaseAuthException.
     */
    @Synchronized
    fun getUser(uid: String): Account? = accounts[uid]

    /**
     * An address with no account gives null here, unlike the Admin SDK, which throws a
     * FirebaseAuthException.
     */
    @Synchronized
    fun getUserByEmail(email: String): Account? {
        val wanted = email.trim().lowercase()
        return accounts.values.firstOrNull { it.email == wanted }
    }

    // ── What the app's client asks ──────────────────────────────────────

    @Synchronized
    internal fun account(uid: String): Account = accounts[uid]
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "La cuenta ya no existe.")

    @Synchronized
    internal fun signIn(email: String, password: String): Account {
        checkEmail(email)
        val account = getUserByEmail(email)
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No hay ninguna cuenta con ese correo.")
        if (account.password == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "La contraseña no es correcta.")
        }
        return account
    }

    @Synchronized
    internal fun signUp(email: String, password: String): Account {
        checkEmail(email)
        if (getUserByEmail(email) != null) {
            throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "Ya existe una cuenta con ese correo.")
        }
        checkPassword(password)
        return account(seedAccount(email, password))
    }

    /** A Google ID token (a JWT) signs in the account of its email, creating it on first use. */
    @Synchronized
    internal fun signInWithGoogle(credential: AuthCredential): Account {
        // Only the token's payload is read: its signature, audience and issuer are not checked,
        // and a token without exp is accepted, unlike Firebase, which verifies the Google ID token
        // before signing in.
        val payload = credential.idToken?.split('.')?.getOrNull(1)
            ?.let { runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it), Charsets.UTF_8)) }.getOrNull() }
        val email = payload?.optString("email")?.takeIf { it.isNotBlank() }
        val expired = payload?.has("exp") == true && payload.getLong("exp") * 1000 < System.currentTimeMillis()
        if (credential.provider != GoogleAuthProvider.PROVIDER_ID || email == null || expired) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "La credencial de Google no es válida.")
        }
        val account = getUserByEmail(email) ?: account(seedAccount(email))
        account.providers += GoogleAuthProvider.PROVIDER_ID
        if (payload.optBoolean("email_verified", true)) account.emailVerified = true
        if (account.displayName == null) account.displayName = payload.optString("name").takeIf { it.isNotBlank() }
        if (account.photoUrl == null) account.photoUrl = payload.optString("picture").takeIf { it.isNotBlank() }
        return account
    }

    /** Custom-token sign-in creates the account when the uid is new, as the service does. */
    @Synchronized
    internal fun signInWithCustomToken(token: String): Pair<Account, Map<String, Any>> {
        val (uid, claims) = customTokens[token]
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN", "El token de ingreso no es válido.")
        return accounts.getOrPut(uid) { Account(uid, null, System.currentTimeMillis()) } to claims
    }

    @Synchronized
    internal fun sendPasswordReset(email: String, languageCode: String?) {
        checkEmail(email)
        val account = getUserByEmail(email)
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No hay ninguna cuenta con ese correo.")
        mail(account, "resetPassword", null, languageCode)
    }

    @Synchronized
    internal fun sendVerification(uid: String, continueUrl: String?, languageCode: String?) {
        mail(account(uid), "verifyEmail", continueUrl, languageCode)
    }

    private fun mail(account: Account, mode: String, continueUrl: String?, languageCode: String?) {
        val to = account.email
            ?: throw FirebaseAuthInvalidUserException("ERROR_MISSING_EMAIL", "La cuenta no tiene correo.")
        val code = UUID.randomUUID().toString().replace("-", "")
        actionCodes[code] = account.uid to mode
        val link = "https://auth.example/__/auth/action?mode=$mode&oobCode=$code" +
            (continueUrl?.let { "&continueUrl=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: "")
        mails += Mail(to, mode, link, continueUrl, languageCode)
    }

    private fun checkEmail(email: String) {
        if (!emailPattern.matches(email.trim())) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "El correo no tiene un formato válido.")
        }
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "La contraseña debe tener al menos 6 caracteres.")
        }
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)
}
