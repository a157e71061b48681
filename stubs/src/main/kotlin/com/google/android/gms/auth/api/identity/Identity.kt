/*
 * Stands in for Play services' authorization API (com.google.android.gms.auth.api.identity; Google's Maven is not
 * reachable here). A request for a known account (the request's, else the last signed-in one) is granted at once with
 * the access token of the stand-in sign-in service (com.brivonor.stubs.signin), which the stand-in Drive accepts.
 * Without one, the result carries a resolution: a PendingIntent of the system account chooser; the account named in
 * the result that the host returns for it (AccountManager.KEY_ACCOUNT_NAME) is then granted its token.
 */
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brivonor.stubs.signin.GoogleSignInStandIn
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.CompletedTask
import com.google.android.gms.tasks.Task

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>, val account: Account?) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null

        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes }
        fun setAccount(account: Account): Builder = apply { this.account = account }
        fun build(): AuthorizationRequest = AuthorizationRequest(scopes, account)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}

/**
 * Carries no granted scopes, unlike Play services' AuthorizationResult, which also reports them.
 */
class AuthorizationResult internal constructor(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class AuthorizationClient internal constructor(private val context: Context) {

    /**
     * Ignores the requested scopes and grants a token for a known account at once, with no consent
     * step. Play services checks which scopes are already granted and otherwise returns a consent
     * resolution.
     */
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val email = (request.account?.name ?: GoogleSignIn.lastAccount?.email)?.takeIf { it.contains('@') }
        if (email != null) {
            return CompletedTask.success(AuthorizationResult(GoogleSignInStandIn.accessTokenFor(email), null))
        }
        val chooser = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
        val pendingIntent = PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)
        return CompletedTask.success(AuthorizationResult(null, pendingIntent))
    }

    /** Grants the account that the chooser's result [data] names. */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.takeIf { it.contains('@') }
            ?: throw ApiException(CANCELED, "Authorization cancelled: no account chosen")
        return AuthorizationResult(GoogleSignInStandIn.accessTokenFor(email), null)
    }

    private companion object {
        const val CANCELED = 16
    }
}

object Identity {
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient(context)
}
