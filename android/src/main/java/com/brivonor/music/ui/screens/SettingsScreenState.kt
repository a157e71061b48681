/*
 * Thin accessors wrap each settings State or MutableState, so callers read or write a value
 * through a named function instead of touching .value directly. Dismiss helpers only write false
 * to a dialog flag. Action helpers (turning off suggestions, erasing suggestions, wiping data)
 * perform their side effect and show a toast, but leave hiding the dialog to a dismiss helper.
 * Google sign-in runs in two stages: handleSignInResult reads the Google account and, if that
 * fails or has no email, launches the system account picker, whose result later arrives at
 * handleAccountChooserResult. The backup buttons chain two flags, so the warning dialog hands off
 * to the confirm dialog.
 */
package com.brivonor.music.ui.screens

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.SpotifyGreen
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException

// This file holds one section of the settings screen's top-level code. It covers
// small helpers that read and write the screen's state holders, the callbacks for
// the settings dialogs and sign-in flow, and the composables for the wipe-data and
// backup buttons. Other sections of the same file hold the rest of the screen.

internal fun readCrossfadeEnabled(state: State<Boolean>): Boolean =
    state.value

/**
 * Like the other read helpers here, this returns the current value. When called during
 * composition, that read subscribes the caller to later changes.
 */
internal fun readAutoSyncEnabled(state: State<Boolean>): Boolean =
    state.value

internal fun readOnlineSuggestionsEnabled(state: State<Boolean>): Boolean =
    state.value

internal fun readEnhancePlaylistsEnabled(state: State<Boolean>): Boolean =
    state.value

/**
 * The stored hour count is returned as is, with no range check or clamping, so zero or negative
 * values pass straight through.
 */
internal fun readRefreshIntervalHours(state: State<Int>): Int =
    state.value

internal fun readDisableOnlineSuggestionsDialogVisible(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Writes go straight to the state holder, so any composable that read this flag recomposes.
 * Showing and hiding the dialog both pass through here.
 */
internal fun writeDisableOnlineSuggestionsDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readEraseSuggestionsDialogVisible(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeEraseSuggestionsDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readWipeDataDialogVisible(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeWipeDataDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBackupWarningDialogVisible(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeBackupWarningDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readBackupConfirmDialogVisible(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeBackupConfirmDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readReadOnlyPrivacyPolicyVisible(state: MutableState<Boolean>): Boolean =
    state.value

internal fun writeReadOnlyPrivacyPolicyVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This only hides the dialog and leaves the online-suggestions setting as it is, so cancelling
 * keeps suggestions on.
 */
internal fun dismissDisableOnlineSuggestions(state: MutableState<Boolean>) {
    writeDisableOnlineSuggestionsDialogVisible(state, false)
}

/**
 * This only turns the setting off. Closing the dialog is done separately by
 * dismissDisableOnlineSuggestions.
 */
internal fun disableOnlineSuggestions(context: Context) {
    // The setting is written first, so the toast appears only if the write returns without
    // throwing.
    CloudBackupManager.setOnlineSuggestionsEnabled(context, false)
    Toast.makeText(context, "Online Suggestions turned OFF", Toast.LENGTH_SHORT).show()
}

/**
 * Hides the erase dialog without erasing anything.
 */
internal fun dismissEraseSuggestions(state: MutableState<Boolean>) {
    writeEraseSuggestionsDialogVisible(state, false)
}

/**
 * The toast is shown only after eraseAllArtistSuggestions returns. This helper does not hide the
 * dialog; dismissEraseSuggestions does that.
 */
internal fun eraseArtistSuggestions(context: Context) {
    CloudBackupManager.eraseAllArtistSuggestions(context)
    Toast.makeText(context, "Erased all saved artist suggestions!", Toast.LENGTH_SHORT).show()
}

internal fun readSignedInEmail(state: State<String>): String =
    state.value

internal fun readSyncStatus(state: State<SyncStatus>): SyncStatus =
    state.value

/**
 * The result code and data are passed through unchanged. Interpreting them is left to the view
 * model.
 */
internal fun handleConsentResult(driveViewModel: SettingsDriveViewModel, context: Context, result: ActivityResult) {
    driveViewModel.onConsentResult(context, result.data, result.resultCode)
}

internal fun handleAccountChooserResult(
    driveViewModel: SettingsDriveViewModel,
    context: Context,
    result: ActivityResult
) {
    // A cancelled picker or one returning no data is ignored without a toast. A blank account name
    // is ignored the same way.
    if (result.resultCode == Activity.RESULT_OK && result.data != null) {
        // The safe call stays even after the null check above. result.data is a getter from
        // another module, so the compiler cannot smart-cast it to non-null.
        val accountName = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (!accountName.isNullOrBlank()) {
            // The email is saved before the toast, so if saveAccountEmail throws, no toast is
            // shown.
            driveViewModel.saveAccountEmail(context, accountName)
            Toast.makeText(context, "Signed in as $accountName", Toast.LENGTH_SHORT).show()
        }
    }
}

internal fun handleSignInResult(
    driveViewModel: SettingsDriveViewModel,
    context: Context,
    accountChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    result: ActivityResult
) {
    // Any failure to read the signed-in account, not just ApiException, falls through to the
    // system account picker in the catch block below.
    val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
    try {
        // When sign-in failed, getResult throws the ApiException itself, which sends control
        // straight to the catch block.
        val account = task.getResult(ApiException::class.java)
        // An account without a usable email is treated like a failed sign-in, so the user is sent
        // to the account picker instead.
        if (account != null && !account.email.isNullOrBlank()) {
            // The elvis fallback is only there because account.email cannot be smart-cast. The if
            // condition has already required a non-blank email.
            val accountEmail = account.email ?: "Account"
            // Falls back to the first word of the display name, e.g. "Ada Lovelace" gives "Ada". A
            // name with no space is kept whole, and null is passed on when both are absent.
            val givenName = account.givenName ?: account.displayName?.substringBefore(" ")
            // The email and then the first name are stored. givenName may still be null and is
            // handed to saveUserFirstName unchanged.
            driveViewModel.saveAccountEmail(context, accountEmail)
            CloudBackupManager.saveUserFirstName(context, givenName)
            Toast.makeText(context, "Signed in as $accountEmail", Toast.LENGTH_SHORT).show()
        } else {
            // The picker is limited to the "com.google" account type. Its result is handled by
            // handleAccountChooserResult.
            val pickerIntent = AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google"), null, null, null, null
            )
            // launch returns at once. The chosen account arrives later through this launcher's
            // result callback.
            accountChooserLauncher.launch(pickerIntent)
        }
    } catch (e: Exception) {
        // Launching the picker can itself throw. In that case the user only gets a toast and stays
        // signed out.
        try {
            // This is the same picker intent as in the else branch: limited to Google accounts,
            // with every other option left null.
            val pickerIntent = AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google"), null, null, null, null
            )
            accountChooserLauncher.launch(pickerIntent)
        } catch (pickEx: Exception) {
            // Only this second failure is reported to the user. The first exception, e, is not
            // shown or logged.
            Toast.makeText(context, "Please select a Google Account", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * intValue is the unboxed int accessor of MutableIntState.
 */
internal fun readWipeCountdown(state: MutableIntState): Int =
    state.intValue

/**
 * Nothing in these helpers counts down. Whatever decrements the countdown writes through here, and
 * WipeDataButton enables itself only once the value is exactly 0.
 */
internal fun writeWipeCountdown(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun dismissWipeData(isWipeDataDialogVisible: MutableState<Boolean>) {
    writeWipeDataDialogVisible(isWipeDataDialogVisible, false)
}

@Composable
internal fun WipeDataButton(
    context: Context,
    isWipeDataDialogVisible: MutableState<Boolean>,
    wipeCountdown: MutableIntState
) {
    // The callback is remembered with context as its key, so a new context makes a new callback
    // that holds it.
    val onClick = remember(context) { { wipeAllData(context, isWipeDataDialogVisible) } }
    // The button stays disabled for any count other than 0. For example, at 3 it cannot be
    // pressed, and at 0 it becomes clickable.
    Button(
        onClick = onClick,
        enabled = readWipeCountdown(wipeCountdown) == 0,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFC084FC),
            disabledContainerColor = Color(0xFFC084FC).copy(alpha = 0.4f)
        )
    ) {
        // The label shows the number only when it is above 0: 3 gives "Wipe All Data (3)" and 0
        // gives "Wipe All Data". A negative count would leave the plain label on a disabled
        // button.
        Text(
            text = if (readWipeCountdown(wipeCountdown) > 0) "Wipe All Data (${readWipeCountdown(wipeCountdown)})" else "Wipe All Data",
            color = Color(0xFF07090C)
        )
    }
}

/**
 * The toast and dialog dismissal run only after MusicRepository.wipeAllData returns. If it throws,
 * the dialog stays open.
 */
internal fun wipeAllData(context: Context, isWipeDataDialogVisible: MutableState<Boolean>) {
    MusicRepository.wipeAllData(context)
    Toast.makeText(context, "All Brivonor data wiped successfully.", Toast.LENGTH_SHORT).show()
    dismissWipeData(isWipeDataDialogVisible)
}

@Composable
internal fun WipeDataCancelButton(isWipeDataDialogVisible: MutableState<Boolean>) {
    // Remembered without keys, so the callback keeps the first state holder passed in.
    val onClick = remember { { dismissWipeData(isWipeDataDialogVisible) } }
    TextButton(onClick = onClick) { Text("Cancel") }
}

/**
 * This hides the warning without touching the confirm flag, so cancelling here ends the backup
 * flow before the confirm dialog.
 */
internal fun dismissBackupWarning(isBackupWarningDialogVisible: MutableState<Boolean>) {
    writeBackupWarningDialogVisible(isBackupWarningDialogVisible, false)
}

@Composable
internal fun BackupWarningConfirmButton(
    isBackupWarningDialogVisible: MutableState<Boolean>,
    isBackupConfirmDialogVisible: MutableState<Boolean>
) {
    // Remembered without keys, like the cancel buttons here, so the lambda keeps both state
    // holders from the first composition.
    val onClick = remember {
        { confirmBackupWarning(isBackupWarningDialogVisible, isBackupConfirmDialogVisible) }
    }
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)) { Text("I Understand, Continue", color = Color.Black) }
}

internal fun confirmBackupWarning(
    isBackupWarningDialogVisible: MutableState<Boolean>,
    isBackupConfirmDialogVisible: MutableState<Boolean>
) {
    // The warning is hidden before the confirm dialog is shown. Both flags change in the same
    // event, so the two dialogs are never shown together.
    writeBackupWarningDialogVisible(isBackupWarningDialogVisible, false)
    writeBackupConfirmDialogVisible(isBackupConfirmDialogVisible, true)
}

@Composable
internal fun BackupWarningCancelButton(isBackupWarningDialogVisible: MutableState<Boolean>) {
    val onClick = remember { { dismissBackupWarning(isBackupWarningDialogVisible) } }
    TextButton(onClick = onClick) { Text("Cancel") }
}

/**
 * Hides only the confirm dialog. The warning flag was already cleared by confirmBackupWarning when
 * this dialog opened.
 */
internal fun dismissBackupConfirm(isBackupConfirmDialogVisible: MutableState<Boolean>) {
    writeBackupConfirmDialogVisible(isBackupConfirmDialogVisible, false)
}
