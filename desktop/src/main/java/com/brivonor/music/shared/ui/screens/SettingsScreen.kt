/*
 * Builds the desktop settings screen as a header with a back arrow over a lazy list of cards:
 * equalizer, home-suggestion caching, the local backup file, Google Drive backup and a full data
 * wipe. SettingsScreen owns the three dialog flags and collects the settings flows and the view
 * model's account and status flows, then hands them down to the section composables. On first
 * composition it loads the saved settings and the signed-in account. The dialogs are composed
 * above the list only while their flags are true. Each backup card disables its own buttons while
 * its sync runs and reports progress through SyncProgress inside a SettingsCard.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.ui.LocalContext
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite
import kotlinx.coroutines.delay

/**
 * The desktop's settings: equalizer, online suggestions, backup and restore to the local cloud file,
 * Google Drive backup and restore through [driveViewModel], and wiping all data. Settings values
 * come from the CloudBackupManager flows; each dialog shows while its flag is true.
 */
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    driveViewModel: SettingsDriveViewModel = remember { SettingsDriveViewModel() }
) {
    // The context is read once here and passed as an untyped value to every section and manager
    // call below.
    val context = LocalContext.current
    // These three are kept as State holders rather than unwrapped with by, because
    // homeSuggestionsCachingItem receives the holders themselves.
    val isOnlineSuggestionsEnabled = CloudBackupManager.onlineSuggestionsEnabledFlow.collectAsState()
    val isEnhancePlaylistsEnabled = CloudBackupManager.enhancePlaylistsEnabledFlow.collectAsState()
    val suggestionsRefreshHours = CloudBackupManager.suggestionsRefreshHoursFlow.collectAsState()

    // Remembered, so each flag survives recomposition but starts again at false whenever the
    // screen re-enters composition. They are set by the items that receive them and read or
    // cleared here through the helpers named after them.
    val disableSuggestionsDialogState = remember { mutableStateOf(false) }
    val eraseSuggestionsDialogState = remember { mutableStateOf(false) }
    val wipeDataDialogState = remember { mutableStateOf(false) }

    // Unwrapped with by, so signedInEmail and syncStatus are the plain values of this composition,
    // and GoogleDriveSection gets fresh values on each change.
    val signedInEmail by driveViewModel.signedInEmail.collectAsState()
    val syncStatus by driveViewModel.syncStatus.collectAsState()

    // Load the saved settings and the signed-in account on entry
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once each time the screen enters composition, not on
        // every recomposition.
        CloudBackupManager.syncSettingsFlowsFromPrefs(context)
        driveViewModel.initAccountState(context)
    }

    // Confirming writes the disabled setting first and clears the flag second, so the dialog
    // closes only after the setting has been written.
    if (readDisableOnlineSuggestionsDialogVisible(disableSuggestionsDialogState)) {
        DisableOnlineSuggestionsDialog(
            onDismiss = { dismissDisableOnlineSuggestions(disableSuggestionsDialogState) },
            onConfirmDisable = {
                disableOnlineSuggestions(context)
                dismissDisableOnlineSuggestions(disableSuggestionsDialogState)
            }
        )
    }

    // The dismiss path clears the erase flag through dismissEraseSuggestions, while the confirm
    // path receives only the context.
    if (readEraseSuggestionsDialogVisible(eraseSuggestionsDialogState)) {
        EraseSuggestionsDialog(
            onDismiss = { dismissEraseSuggestions(eraseSuggestionsDialogState) },
            onConfirmErase = { eraseArtistSuggestions(context) }
        )
    }

    if (readWipeDataDialogVisible(wipeDataDialogState)) {
        // The counter restarts at 2 every time the dialog opens; the wipe button unlocks at 0.
        val wipeCountdown = remember { mutableIntStateOf(2) }
        // Keyed on Unit inside the if, so the effect starts when the dialog appears and is
        // cancelled when it closes. From 2 the loop waits twice: 2 becomes 1 after one second and
        // 1 becomes 0 after two, and the loop then exits.
        LaunchedEffect(Unit) {
            while (readWipeCountdown(wipeCountdown) > 0) {
                delay(1000L)
                // The counter is read again after the delay instead of reusing the value checked
                // in the loop condition, so the write always starts from the current count.
                writeWipeCountdown(wipeCountdown, readWipeCountdown(wipeCountdown) - 1)
            }
        }
        // Built inline because the confirm button needs both the flag and the countdown. A tap
        // outside or a back press closes it through dismissWipeData.
        AlertDialog(
            onDismissRequest = { dismissWipeData(wipeDataDialogState) },
            confirmButton = { WipeDataButton(context, wipeDataDialogState, wipeCountdown) },
            dismissButton = { WipeDataCancelButton(wipeDataDialogState) },
            title = { Text("Wiping all data", color = spotifyWhite, style = MaterialTheme.typography.headlineSmall) },
            text = {
                Text(
                    "Your songs, playlists, artists and settings on this computer will be erased.",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
            },
            containerColor = spotifyDarkGray
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(spotifyBlack)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = spotifyWhite,
                    modifier = Modifier.size(30.dp)
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(text = "Settings", color = spotifyWhite, style = MaterialTheme.typography.headlineLarge)
        }

        // Each card is its own item, so the list composes only the cards near the viewport.
        // spacedBy puts 16 dp between cards, and the last item adds 24 dp of empty space below the
        // final card.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { EqualizerSection(context) }
            item {
                // This is the only item that gets the disable and erase dialog flags, and the
                // dialogs composed above show from those flags.
                homeSuggestionsCachingItem(
                    context,
                    isOnlineSuggestionsEnabled,
                    disableSuggestionsDialogState,
                    isEnhancePlaylistsEnabled,
                    suggestionsRefreshHours,
                    eraseSuggestionsDialogState
                )
            }
            item { LocalCloudBackupSection(context) }
            item { GoogleDriveSection(context, driveViewModel, signedInEmail, syncStatus) }
            item { WipeDataSection(wipeDataDialogState) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Backup to and restore from the local cloud backup file (~/.brivonor/brivonor_cloud_backup.json),
 * with the progress that CloudBackupManager reports.
 */
@Composable
private fun LocalCloudBackupSection(context: Any?) {
    // Both buttons are disabled while isSyncing is true, so a second backup or restore cannot
    // start from this card during a run.
    val syncState by CloudBackupManager.syncState.collectAsState()
    SettingsCard(title = "Cloud Backup") {
        Text(
            "Save your library, playlists and settings to a backup file on this computer, or bring them back from it.",
            color = spotifySubtextGray,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = { CloudBackupManager.backupToCloud(context) },
                enabled = !syncState.isSyncing,
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen, contentColor = spotifyBlack)
            ) { Text("Back Up Now", fontWeight = FontWeight.Bold) }
            OutlinedButton(
                onClick = { CloudBackupManager.restoreAutomated(context) },
                enabled = !syncState.isSyncing
            ) { Text("Restore Backup", color = spotifyWhite) }
        }
        // The bar shows only while syncing, but a non-blank status message stays visible after the
        // run ends.
        SyncProgress(syncState.isSyncing, syncState.progress, syncState.statusMessage)
    }
}

/**
 * Google Drive account, backup and restore. Sign-in, backup and restore go through the view model,
 * which runs them on the Drive service with the token its hooks provide.
 */
@Composable
private fun GoogleDriveSection(
    context: Any?,
    driveViewModel: SettingsDriveViewModel,
    signedInEmail: String?,
    syncStatus: SyncStatus
) {
    // The card switches on signedInEmail. If it is null or blank, only Sign In shows. Otherwise
    // Back Up, Restore and Sign Out show. Every button is disabled while the status is Loading.
    SettingsCard(title = "Google Drive Backup") {
        Text(
            text = if (signedInEmail.isNullOrBlank()) "Not signed in" else "Signed in as $signedInEmail",
            color = spotifySubtextGray,
            style = MaterialTheme.typography.bodyMedium
        )
        val isBusy = syncStatus is SyncStatus.Loading
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (signedInEmail.isNullOrBlank()) {
                Button(
                    onClick = { driveViewModel.openSignIn(context) },
                    enabled = !isBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen, contentColor = spotifyBlack)
                ) { Text("Sign In", fontWeight = FontWeight.Bold) }
            } else {
                Button(
                    onClick = { driveViewModel.startBackup(context) },
                    enabled = !isBusy,
                    colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen, contentColor = spotifyBlack)
                ) { Text("Back Up to Drive", fontWeight = FontWeight.Bold) }
                OutlinedButton(onClick = { driveViewModel.startRestore(context) }, enabled = !isBusy) {
                    Text("Restore from Drive", color = spotifyWhite)
                }
                OutlinedButton(onClick = { signOutFromDrive(driveViewModel, context) }, enabled = !isBusy) {
                    Text("Sign Out", color = spotifyWhite)
                }
            }
        }
        // Loading shows a bar with its message. Success and Error show only their message, which
        // stays until the view model changes the status. Idle adds nothing.
        when (syncStatus) {
            is SyncStatus.Loading -> SyncProgress(true, syncProgress(syncStatus), syncStatus.message)
            is SyncStatus.Success -> Text(syncStatus.message, color = spotifyGreen, style = MaterialTheme.typography.bodyMedium)
            is SyncStatus.Error -> Text(syncStatus.message, color = Color(0xFFE53935), style = MaterialTheme.typography.bodyMedium)
            SyncStatus.Idle -> {}
        }
    }
}

/**
 * Draws a determinate bar filled to progress while isSyncing is true, and the message whenever it
 * is not blank, so a finished run can leave its last message with no bar. The progress is handed
 * to LinearProgressIndicator as a lambda, which the indicator reads when it draws.
 */
@Composable
private fun SyncProgress(isSyncing: Boolean, progress: Float, message: String) {
    if (isSyncing) {
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = spotifyGreen,
            trackColor = spotifyDarkGray
        )
    }
    if (message.isNotBlank()) {
        Text(message, color = spotifySubtextGray, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Puts a green title above a rounded gray card. Content is emitted inside a Column with 16 dp
 * padding and 12 dp gaps, so callers place their texts and rows directly, without a layout of
 * their own.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium, color = spotifyGreen)
        Spacer(Modifier.height(8.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp)),
            color = spotifyCardGray
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) { content() }
        }
    }
}
