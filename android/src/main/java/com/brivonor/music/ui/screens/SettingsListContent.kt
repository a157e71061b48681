/*
 * Builds the settings list and the buttons of the backup confirmation dialog. settingsListContent
 * adds the sections to a LazyListScope in display order, handing down read-only State values and
 * the MutableState flags that dialogs observe. The sections read the former and flip the latter.
 * BackupButton closes the confirm dialog and starts a backup through SettingsDriveViewModel,
 * relaying any IntentSenderRequest it is given to the launcher. CancelBackupConfirmButton and
 * hideReadOnlyPrivacyPolicy only reset their flags.
 */
package com.brivonor.music.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyGreen

/**
 * The launcher's result type is a star projection, so any launcher taking an IntentSenderRequest
 * fits; only launch is used.
 */
@Composable
internal fun BackupButton(
    driveViewModel: SettingsDriveViewModel,
    context: Context,
    intentSenderLauncher: androidx.activity.compose.ManagedActivityResultLauncher<IntentSenderRequest, *>,
    isBackupConfirmDialogVisible: MutableState<Boolean>,
) {
    // Created on each composition of this button, unlike the top-level cancel label below.
    val backupButtonLabel = @Composable {
        Text(
            text = "BACKUP NOW",
            fontWeight = FontWeight.Bold,
            color = Color.Black
        )
    }

    // The click handler is remembered and rebuilt only when the view model, context or launcher
    // changes. The dialog state is a MutableState object, so the lambda writes through .value
    // rather than holding a copied Boolean.
    Button(
        onClick = remember(driveViewModel, context, intentSenderLauncher) {
            {
                // The confirm dialog is hidden before the backup starts, so it is already closed
                // when startBackup hands back an IntentSenderRequest and the launcher opens it.
                isBackupConfirmDialogVisible.value = false
                // Whether and when this callback runs is up to startBackup; the button only
                // forwards the request it receives to the launcher.
                driveViewModel.startBackup(context) { intent ->
                    intentSenderLauncher.launch(intent)
                }
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = SpotifyGreen
        ),
        content = { backupButtonLabel() }
    )
}

/**
 * Top-level composable lambda, built once and shared by every CancelBackupConfirmButton.
 */
private val dismissButtonLabel = @Composable {
    // White at 70 % alpha, dimmer than the black BACKUP NOW label.
    Text(
        text = "CANCEL",
        color = Color.White.copy(alpha = 0.7f),
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun CancelBackupConfirmButton(
    isBackupConfirmDialogVisible: MutableState<Boolean>,
) {
    // Remembered with no keys, so the lambda keeps the MutableState passed on first composition.
    // Callers must keep passing that same object for the click to reach it.
    TextButton(
        onClick = remember {
            {
                // Only hides the dialog; no backup is started from this button.
                isBackupConfirmDialogVisible.value = false
            }
        },
        content = { dismissButtonLabel() }
    )
}

/**
 * A plain function, so any click handler can call it; setting false when the policy is already
 * hidden changes nothing.
 */
internal fun hideReadOnlyPrivacyPolicy(
    isReadOnlyPrivacyPolicyVisible: MutableState<Boolean>,
) {
    isReadOnlyPrivacyPolicyVisible.value = false
}

/**
 * Each section is its own lazy item, so it is composed only when scrolled into view. The item
 * order here is the order on screen. Settings arrive as State and are read inside the sections, so
 * a change recomposes only the section that reads it.
 */
internal fun LazyListScope.settingsListContent(
    context: Context,
    isCrossfadeEnabled: State<Boolean>,
    signedInEmail: State<String?>,
    syncStatus: State<SyncStatus>,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    driveViewModel: SettingsDriveViewModel,
    isAutoSyncEnabled: State<Boolean>,
    isBackupWarningDialogVisible: MutableState<Boolean>,
    intentSenderLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    isOnlineSuggestionsEnabled: State<Boolean>,
    isDisableOnlineSuggestionsDialogVisible: MutableState<Boolean>,
    isEnhancePlaylistsEnabled: State<Boolean>,
    refreshIntervalHours: State<Int>,
    isEraseSuggestionsDialogVisible: MutableState<Boolean>,
    isWipeDataDialogVisible: MutableState<Boolean>,
    isReadOnlyPrivacyPolicyVisible: MutableState<Boolean>,
) {
    // Header, spacer and card share one item so they always scroll together.
    item {
        Text(
            "Playback",
            color = SpotifyGreen,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        // Clipped to 8 dp corners after filling the width, so the card color draws inside the
        // rounded shape.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)),
            color = SpotifyCardGray
        ) {
            // The State itself is passed, not its value, so only this row reads it and recomposes
            // when crossfade changes.
            CrossfadeSettingRow(
                context = context,
                crossfadeEnabled = isCrossfadeEnabled
            )
        }
    }

    item {
        // Gets both launchers: one for sign-in results, and one for IntentSenderRequests.
        cloudBackupItem(
            signedInEmail = signedInEmail,
            syncStatus = syncStatus,
            context = context,
            googleSignInLauncher = googleSignInLauncher,
            driveViewModel = driveViewModel,
            isAutoSyncEnabled = isAutoSyncEnabled,
            isBackupWarningDialogVisible = isBackupWarningDialogVisible,
            intentSenderLauncher = intentSenderLauncher
        )
    }

    item {
        // The dialog flags are passed as MutableState, so this section can open the disable and
        // erase dialogs.
        homeSuggestionsCachingItem(
            context = context,
            isOnlineSuggestionsEnabled = isOnlineSuggestionsEnabled,
            isDisableOnlineSuggestionsDialogVisible = isDisableOnlineSuggestionsDialogVisible,
            isEnhancePlaylistsEnabled = isEnhancePlaylistsEnabled,
            refreshIntervalHours = refreshIntervalHours,
            isEraseSuggestionsDialogVisible = isEraseSuggestionsDialogVisible
        )
    }

    // Needs only the context; no settings state is passed to it.
    item { EqualizerSection(context) }

    // Called in the list builder, not inside item { }. settingsListContent is not composable, so
    // this call adds its own items to the list.
    exportAllSongsSection(context)

    item { WipeDataSection(isWipeDataDialogVisible) }

    // Like the export section, it adds its own items, and they come last on screen.
    aboutAndLegalSection(isReadOnlyPrivacyPolicyVisible)
}
