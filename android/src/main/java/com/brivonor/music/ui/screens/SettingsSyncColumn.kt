/*
 * Reads the email and sync status once at the top and derives a single loading flag that gates
 * every action control below. Each click lambda is remembered against the values it captures. It
 * hands off to a top-level helper with the context, launcher or view model that helper needs, so
 * the column itself writes no state. The Sync button only raises the backup-warning flag, and the
 * dialogs driven by that flag are composed elsewhere. Progress and messages come back in through
 * syncStatusState, and the column redraws them as a labelled progress bar or a coloured message.
 */
package com.brivonor.music.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

// Composable column of the settings screen that shows either the Google Drive sign-in row,
// or the account row followed by the sync status and the auto-sync, backup and restore controls.
// Helpers it calls, declared in DriveSettingsActions.kt: launchGoogleSignIn, signOutFromDrive,
// updateAutoSync, showBackupWarningDialog and restoreFromDrive.
@Composable
internal fun SettingsSyncColumn(
    signedInEmailState: State<String?>,
    syncStatusState: State<SyncStatus>,
    context: Context,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    driveViewModel: SettingsDriveViewModel,
    isAutoSyncEnabledState: State<Boolean>,
    isBackupWarningDialogVisibleState: MutableState<Boolean>,
    intentSenderLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) {
    // Reading both values here makes this whole column recompose whenever the email or the sync
    // status changes.
    val signedInEmail = signedInEmailState.value
    val syncStatus = syncStatusState.value
    // The Sign Out button, auto-sync switch, Sync and Restore buttons all take their enabled flag
    // from this value, so none of them can be used while the status is Loading.
    val isLoading = syncStatus is SyncStatus.Loading

    // Fixed 16dp padding on every side. The rows inside use fillMaxWidth, so they span the padded
    // width.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A blank email counts as signed out, just like null, so an empty string never shows an
        // account row with no address.
        if (signedInEmail.isNullOrBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take the remaining width, so long text wraps instead of
                // pushing the button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Google Drive Cloud", color = SpotifyWhite, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Sign in with Google to enable cloud backup & restore", color = SpotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
                }
                // The fixed 8dp gap keeps the button off the text even when the text fills its
                // weighted width.
                Spacer(modifier = Modifier.width(8.dp))
                // Keying on the captured values gives the button the same onClick across
                // recompositions. A new lambda is built only when one of those values changes.
                val onSignInClick = remember(context, googleSignInLauncher) { { launchGoogleSignIn(context, googleSignInLauncher) } }
                // This button appears only in the signed-out branch. Unlike the actions further
                // down, it has no enabled flag, so the sync status never disables it.
                Button(onClick = onSignInClick, colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)) { Text("Sign In") }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weighted like the sign-in text, so a long email wraps instead of pushing Sign
                // Out off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Account", color = SpotifyWhite, style = MaterialTheme.typography.titleMedium)
                    // The local signedInEmail is smart-cast to String here, because the
                    // isNullOrBlank check above returned false.
                    Text(text = signedInEmail, color = SpotifyGreen, style = MaterialTheme.typography.bodyMedium)
                }
                // Keyed on the view model and context, the two values the lambda captures. Restore
                // below follows the same pattern, with the intent-sender launcher added.
                val onSignOutClick = remember(driveViewModel, context) { { signOutFromDrive(driveViewModel, context) } }
                // Disabled while the status is Loading, so the account cannot be signed out from
                // this row during a running operation.
                OutlinedButton(onClick = onSignOutClick, enabled = !isLoading, colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFC084FC))) { Text("Sign Out") }
            }

            // This divider and the one after the status block enclose the status area.
            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = SpotifyBlack)

            // Every visible status ends with a 12dp spacer, which keeps the gap before the next
            // divider the same for Loading, Success and Error.
            when (syncStatus) {
                is SyncStatus.Loading -> {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // The message takes the remaining width and may wrap. The percent text
                            // keeps its natural width on the right and is aligned to the top of
                            // the message.
                            Text(text = syncStatus.message, modifier = Modifier.weight(1f), color = SpotifyWhite, style = MaterialTheme.typography.bodyMedium)
                            Spacer(modifier = Modifier.width(8.dp))
                            // The fraction is scaled and truncated rather than rounded, so a
                            // progress of 0.456 shows "45%".
                            Text(text = "${(syncStatus.progress * 100).toInt()}%", color = SpotifyGreen, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(modifier = Modifier.height(6.dp))

                        // This is keyed on the status object, so each new Loading value gets a
                        // fresh lambda. The indicator then reads the current progress instead of
                        // one captured earlier.
                        val lambdaProgress = remember(syncStatus) { { syncStatus.progress } }
                        // This uses the lambda overload of LinearProgressIndicator, which reads
                        // the progress while drawing rather than during composition.
                        LinearProgressIndicator(
                            progress = lambdaProgress,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                            color = SpotifyGreen,
                            trackColor = SpotifyBlack
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
                is SyncStatus.Success -> {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Success and Error draw only the message and differ just in colour: green
                        // here, purple below.
                        Text(text = syncStatus.message, color = SpotifyGreen, style = MaterialTheme.typography.bodyMedium)
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
                is SyncStatus.Error -> {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Errors use the same purple as the Sign Out button and the wipe button,
                        // not a theme colour.
                        Text(text = syncStatus.message, color = Color(0xFFC084FC), style = MaterialTheme.typography.bodyMedium)
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
                // Idle draws nothing, so the two dividers around this block appear with only their
                // padding between them.
                SyncStatus.Idle -> {}
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = SpotifyBlack)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Auto-Synchronise", color = SpotifyWhite, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Backs up modified data once a day in background", color = SpotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
                }

                // Row and Column are inline, so this read still recomposes the whole
                // SettingsSyncColumn whenever auto-sync changes.
                val isEnabled = isAutoSyncEnabledState.value
                // The remembered lambda depends only on context. The new checked value always
                // arrives as the callback argument and is never captured.
                val onAutoSyncTogglePersist = remember(context) { { enabled: Boolean -> updateAutoSync(context, enabled) } }
                // The switch is controlled. It flips only after setAutoSyncEnabled causes
                // isAutoSyncEnabledState to change. Tapping it does not change `checked` by
                // itself.
                Switch(checked = isEnabled, onCheckedChange = onAutoSyncTogglePersist, enabled = !isLoading, colors = SwitchDefaults.colors(
                    checkedThumbColor = SpotifyBlack,
                    checkedTrackColor = SpotifyGreen
                ))
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = SpotifyBlack)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Synchronise Cloud", color = SpotifyWhite, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Backs up settings, playlists, cover art & songs to Google Drive", color = SpotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(modifier = Modifier.width(8.dp))

                // This is remembered without keys, so it keeps the first state object it was
                // given. Callers must pass the same MutableState on every recomposition.
                val onSyncClick = remember { { showBackupWarningDialog(isBackupWarningDialogVisibleState) } }
                // Sync does not start a backup. It only shows the warning dialog, which leads on
                // to the confirm dialog through confirmBackupWarning.
                Button(onClick = onSyncClick, enabled = !isLoading, colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)) { Text("Sync") }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = SpotifyBlack)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Restore Cloud State", color = SpotifyWhite, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Restores settings, playlists, cover art & song files from Drive", color = SpotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Keyed on all three captured values, so a new launcher, context or view model
                // after recomposition is used by the next tap.
                val onRestoreClick = remember(driveViewModel, context, intentSenderLauncher) { { restoreFromDrive(driveViewModel, context, intentSenderLauncher) } }
                // Unlike Sync, Restore goes straight to its helper, with no warning or confirm
                // dialog in this column.
                OutlinedButton(onClick = onRestoreClick, enabled = !isLoading) { Text("Restore") }
            }
        }
    }
}
