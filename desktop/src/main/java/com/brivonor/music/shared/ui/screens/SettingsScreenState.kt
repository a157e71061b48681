/*
 * Wraps each settings state holder in a named read or write function, and the settings composables
 * reach that state only through these calls. Dialog flows run on Boolean MutableState flags passed
 * in by the caller. Dismiss helpers set a flag to false. Action helpers call CloudBackupManager or
 * MusicRepository, show a short toast, and then close or swap dialogs. The backup flow goes from
 * the warning to the confirm dialog through confirmBackupWarning, which hands over between the two
 * flags. The wipe button only reads its countdown, unlocking at zero.
 */
package com.brivonor.music.shared.ui.screens

import com.brivonor.music.shared.ui.Toast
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
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.theme.SpotifyGreen

// This file holds one section of the settings screen's top-level code. It covers
// small helpers that read and write the screen's state holders, the callbacks for
// the settings dialogs and sign-in flow, and the composables for the wipe-data and
// backup buttons. Other sections of the same file hold the rest of the screen.

internal fun readCrossfadeEnabled(state: State<Boolean>): Boolean =
    state.value

/**
 * Each read returns the holder's current value. A call made during composition therefore
 * subscribes that composable, and it recomposes when the value changes.
 */
internal fun readAutoSyncEnabled(state: State<Boolean>): Boolean =
    state.value

internal fun readOnlineSuggestionsEnabled(state: State<Boolean>): Boolean =
    state.value

internal fun readEnhancePlaylistsEnabled(state: State<Boolean>): Boolean =
    state.value

internal fun readRefreshIntervalHours(state: State<Int>): Int =
    state.value

/**
 * Dialog flags come as pairs of helpers: writing true shows the dialog and writing false hides it.
 * Neither helper does anything else.
 */
internal fun readDisableOnlineSuggestionsDialogVisible(state: MutableState<Boolean>): Boolean =
    state.value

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

internal fun dismissDisableOnlineSuggestions(state: MutableState<Boolean>) {
    writeDisableOnlineSuggestionsDialogVisible(state, false)
}

/**
 * This only turns the setting off. Closing the dialog is done separately by
 * dismissDisableOnlineSuggestions.
 */
internal fun disableOnlineSuggestions(context: Any?) {
    // The toast is shown only after setOnlineSuggestionsEnabled returns. context is passed through
    // as Any? without any check.
    CloudBackupManager.setOnlineSuggestionsEnabled(context, false)
    Toast.makeText(context, "Online Suggestions turned OFF", Toast.LENGTH_SHORT).show()
}

internal fun dismissEraseSuggestions(state: MutableState<Boolean>) {
    writeEraseSuggestionsDialogVisible(state, false)
}

internal fun eraseArtistSuggestions(context: Any?) {
    // Only the erase runs here. Closing the dialog is left to dismissEraseSuggestions, which the
    // dialog's onDismiss calls after onConfirmErase.
    CloudBackupManager.eraseAllArtistSuggestions(context)
    Toast.makeText(context, "Erased all saved artist suggestions!", Toast.LENGTH_SHORT).show()
}

internal fun readSignedInEmail(state: State<String>): String =
    state.value

internal fun readSyncStatus(state: State<SyncStatus>): SyncStatus =
    state.value




/**
 * The count is read through intValue, and 0 is the value that unlocks the wipe button.
 */
internal fun readWipeCountdown(state: MutableIntState): Int =
    state.intValue

internal fun writeWipeCountdown(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun dismissWipeData(isWipeDataDialogVisible: MutableState<Boolean>) {
    writeWipeDataDialogVisible(isWipeDataDialogVisible, false)
}

/**
 * Enabled only when the countdown reads 0. While the count is above zero, the label shows it: a
 * count of 3 gives "Wipe All Data (3)".
 */
@Composable
internal fun WipeDataButton(
    context: Any?,
    isWipeDataDialogVisible: MutableState<Boolean>,
    wipeCountdown: MutableIntState
) {
    // The callback is remembered with context as its key, so a new context makes a new callback
    // that holds it.
    val onClick = remember(context) { { wipeAllData(context, isWipeDataDialogVisible) } }
    Button(
        onClick = onClick,
        enabled = readWipeCountdown(wipeCountdown) == 0,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFC084FC),
            disabledContainerColor = Color(0xFFC084FC).copy(alpha = 0.4f)
        )
    ) {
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
internal fun wipeAllData(context: Any?, isWipeDataDialogVisible: MutableState<Boolean>) {
    // This is a plain, non-suspending call inside the click handler, so the click does not finish
    // until the wipe returns.
    MusicRepository.wipeAllData(context)
    Toast.makeText(context, "All Brivonor data wiped successfully.", Toast.LENGTH_SHORT).show()
    // Dismissal comes last, so the dialog closes only after both the wipe and the toast.
    dismissWipeData(isWipeDataDialogVisible)
}

@Composable
internal fun WipeDataCancelButton(isWipeDataDialogVisible: MutableState<Boolean>) {
    // Remembered without keys, so the callback keeps the first state holder passed in.
    val onClick = remember { { dismissWipeData(isWipeDataDialogVisible) } }
    TextButton(onClick = onClick) { Text("Cancel") }
}

internal fun dismissBackupWarning(isBackupWarningDialogVisible: MutableState<Boolean>) {
    writeBackupWarningDialogVisible(isBackupWarningDialogVisible, false)
}

@Composable
internal fun BackupWarningConfirmButton(
    isBackupWarningDialogVisible: MutableState<Boolean>,
    isBackupConfirmDialogVisible: MutableState<Boolean>
) {
    // As with the cancel buttons, the remember has no keys. The callback keeps the first pair of
    // holders it received, even if later calls pass different ones.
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
 * Only the confirm dialog is hidden. The warning flag was already set false when the confirm
 * dialog opened, so nothing reopens.
 */
internal fun dismissBackupConfirm(isBackupConfirmDialogVisible: MutableState<Boolean>) {
    writeBackupConfirmDialogVisible(isBackupConfirmDialogVisible, false)
}
