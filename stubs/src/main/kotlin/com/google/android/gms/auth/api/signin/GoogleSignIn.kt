/*
 * Stands in for Play services' Google Sign-In (Google's Maven is not reachable here). Signing in is choosing an
 * account: the client's sign-in intent is the system account chooser for Google accounts, which the host
 * (Robolectric) records; the account named in the result the host returns (AccountManager.KEY_ACCOUNT_NAME, as the
 * chooser returns it) is signed in through the stand-in sign-in service (com.brivonor.stubs.signin) and stays the
 * last signed-in account of this process until sign-out.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.brivonor.stubs.signin.GoogleSignInStandIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.CompletedTask
import com.google.android.gms.tasks.Task

class GoogleSignInAccount internal constructor(val email: String?, val displayName: String?, val givenName: String?)

class GoogleSignInOptions private constructor(val scopes: List<Scope>, val requestsEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()
        private var requestsEmail = options.requestsEmail

        fun requestEmail(): Builder = apply { requestsEmail = true }

        fun requestScopes(scope: Scope, vararg scopes: Scope): Builder = apply {
            this.scopes += scope
            this.scopes += scopes
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes.distinct(), requestsEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(listOf(Scope("profile")), false)
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return CompletedTask.success(null)
    }

    /**
     * Only forgets the account, as signOut does; Play services also revokes the app's granted
     * access.
     */
    fun revokeAccess(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return CompletedTask.success(null)
    }
}

object GoogleSignIn {
    /** Status codes of a sign-in that was left without an account, or named no usable account. */
    private const val SIGN_IN_CANCELLED = 12501
    private const val SIGN_IN_FAILED = 12500

    /**
     * Kept only in memory, so a new process starts signed out. Play services keeps the last
     * account across app restarts.
     */
    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient()

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    /** Signs in the account that the chooser's result [data] names. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return CompletedTask.failure(ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled: no account chosen"))
        val signedIn = try {
            GoogleSignInStandIn.signIn(email, "")
        } catch (e: IllegalArgumentException) {
            return CompletedTask.failure(ApiException(SIGN_IN_FAILED, e.message ?: "Sign-in failed"))
        }
        // The email is filled even when requestEmail was never called, where Play services leaves
        // it null.
        val account = GoogleSignInAccount(signedIn.email, signedIn.displayName.ifBlank { null }, null)
        lastAccount = account
        return CompletedTask.success(account)
    }
}
