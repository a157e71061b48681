/*
 * Registers sign-in, token and sign-out hooks on SettingsDriveViewModel, backed by
 * GoogleSignInStandIn. A sign-in keeps the account in memory and saves its email and display name
 * through CloudBackupManager. A token request uses the in-memory account first and the saved email
 * otherwise.
 */
package com.brivonor.music.shared

import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.ui.screens.SettingsDriveViewModel
import com.brivonor.stubs.signin.GoogleSignInStandIn
import com.brivonor.stubs.signin.SignedInAccount

/**
 * The desktop's Google sign-in: sets SettingsDriveViewModel's sign-in, token and sign-out hooks to
 * the sign-in stand-in (stubs/), whose tokens the Drive stand-in accepts. The account signed in is
 * the one named by the brivonor.account system property, else "<user name>@mail.example".
 */
object DesktopSignIn {

    /**
     * Makes an account stored by one thread visible to token lookups on another.
     */
    @Volatile
    private var signedInAccount: SignedInAccount? = null

    fun install() {
        SettingsDriveViewModel.openSignInHandler = { onSuccess, onError ->
            try {
                val email = System.getProperty("brivonor.account") ?: "${System.getProperty("user.name")}@mail.example"
                val account = GoogleSignInStandIn.signIn(email, email.substringBefore("@"))
                signedInAccount = account
                CloudBackupManager.saveAccountEmail(null, account.email)
                CloudBackupManager.saveUserFirstName(null, account.displayName)
                onSuccess("Signed in as ${account.email}")
            } catch (e: Exception) {
                // Any exception reports its message, and the saves above may already have
                // happened.
                onError(e.message ?: "Sign-in failed")
            }
        }
        // After a restart the saved account is signed in again, as a refresh token would do.
        SettingsDriveViewModel.getAccessTokenHandler = {
            signedInAccount?.accessToken
                ?: CloudBackupManager.getSavedAccountEmail()?.let { GoogleSignInStandIn.accessTokenFor(it) }
        }
        // The saved email is kept, so after sign-out the token hook still returns a token for it.
        SettingsDriveViewModel.signOutHandler = { signedInAccount = null }
    }
}
