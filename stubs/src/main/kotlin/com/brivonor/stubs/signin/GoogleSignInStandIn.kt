/*
 * Stands in for Google's account sign-in and OAuth authorization (the token service behind the Android
 * Play-services sign-in and the desktop's browser sign-in): the account that the user picks is signed in and given an
 * access token that the stand-in Drive (com.brivonor.stubs.server) accepts. The token names its account, so a stand-in
 * server in another process accepts it too; any other Authorization gets 401 from the stand-in Drive.
 */
package com.brivonor.stubs.signin

import java.util.Base64

/** A signed-in account and the access token it was given. */
data class SignedInAccount(val email: String, val displayName: String, val accessToken: String)

object GoogleSignInStandIn {

    private const val TOKEN_PREFIX = "ya29.standin."

    /** Signs in the account with [email] and [displayName] and hands out its access token. */
    fun signIn(email: String, displayName: String): SignedInAccount {
        require(email.contains('@')) { "Not an account: $email" }
        return SignedInAccount(email, displayName, accessTokenFor(email))
    }

    /**
     * Depends only on the email, so an account always gets the same token, and the token never
     * expires. Google's access tokens are opaque and expire.
     */
    fun accessTokenFor(email: String): String =
        TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(email.toByteArray())

    /** The account that [accessToken] was given to, or null when it is no token of this sign-in. */
    fun accountOf(accessToken: String?): String? {
        if (accessToken == null || !accessToken.startsWith(TOKEN_PREFIX)) return null
        val email = runCatching {
            String(Base64.getUrlDecoder().decode(accessToken.removePrefix(TOKEN_PREFIX)))
        }.getOrNull()
        return email?.takeIf { it.contains('@') }
    }
}
