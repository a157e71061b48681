/*
 * Stores one boolean, whether the policy was accepted, in a private SharedPreferences file;
 * setPrivacyAccepted writes it and isPrivacyAccepted reads it back.
 */
package com.brivonor.music.ui.components

import android.content.Context

/**
 * Keeps whether the privacy policy was accepted, in the app's preferences.
 */
object PrivacyPolicyManager {

    /**
     * Renaming the file or the key makes an earlier acceptance unreadable, so isPrivacyAccepted
     * would return false again.
     */
    private const val PREFS_NAME = "brivonor_prefs"
    private const val KEY_ACCEPTED = "key_privacy_accepted"

    /**
     * Whether the privacy policy has been accepted; false until it is.
     */
    fun isPrivacyAccepted(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false)
    }

    /**
     * Stores whether the privacy policy has been accepted.
     */
    fun setPrivacyAccepted(context: Context, accepted: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, accepted).apply()
    }
}
