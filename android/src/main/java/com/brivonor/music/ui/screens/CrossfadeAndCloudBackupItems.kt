/*
 * Builds two settings-screen blocks: a crossfade row and the cloud backup section. The crossfade
 * row takes its switch position from readCrossfadeEnabled on the State passed in. It sends each
 * toggle through onCrossfadeToggled to CloudBackupManager. For the switch to follow a toggle, the
 * crossfadeEnabled holder given by the caller has to change when the setting is written. The cloud
 * backup item draws a header and a card, and forwards every state holder and launcher it receives,
 * unchanged, to SettingsSyncColumn.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp

import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

/**
 * Settings row with a title, a subtitle and a switch. Toggling only writes the setting through
 * CloudBackupManager; the row keeps no local copy.
 */
@Composable
internal fun CrossfadeSettingRow(context: Context, crossfadeEnabled: State<Boolean>) {
    // The 16 dp padding insets the whole row from the card edge, and this column holds just that
    // one row.
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween puts the text block at the start and the switch at the end of the
        // full-width row. CenterVertically keeps the switch level with a wrapped, multi-line text
        // block.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text all width the switch doesn't need, so long text wraps
            // instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Crossfade Playback",
                    style = MaterialTheme.typography.titleMedium,
                    color = SpotifyWhite
                )
                Text(
                    text = "Smoothly fade between audio tracks",
                    style = MaterialTheme.typography.bodyMedium,
                    color = SpotifySubtextGray
                )
            }
            // The switch position is taken from readCrossfadeEnabled on each recomposition of this
            // row and is not cached here.
            val enabled = readCrossfadeEnabled(crossfadeEnabled)
            // Keyed on context so the same callback instance is reused across recompositions and
            // rebuilt only when the context changes.
            val onToggled = remember(context) {
                { newState: Boolean -> onCrossfadeToggled(context, newState) }
            }
            // The switch is controlled: it shows whatever isCrossfadeEnabled returns, so it flips
            // only once that read reflects the written value.
            Switch(
                checked = enabled,
                onCheckedChange = onToggled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = SpotifyBlack,
                    checkedTrackColor = SpotifyGreen
                )
            )
        }
    }
}

/**
 * Writes the new value straight to CloudBackupManager without comparing it to the current one, so
 * turning the switch on when it is already on just writes true again.
 */
internal fun onCrossfadeToggled(context: Context, newState: Boolean) {
    CloudBackupManager.setCrossfadeEnabled(context, newState)
}

/**
 * Being a LazyItemScope extension, this can only be called inside a lazy list item. The state
 * holders are passed on unread, into the card content.
 */
@Composable
internal fun LazyItemScope.cloudBackupItem(
    signedInEmail: State<String?>,
    syncStatus: State<SyncStatus>,
    context: Context,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    driveViewModel: SettingsDriveViewModel,
    isAutoSyncEnabled: State<Boolean>,
    isBackupWarningDialogVisible: MutableState<Boolean>,
    intentSenderLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) {
    // The green section header sits above the card. All arguments of this item go on to
    // SettingsSyncColumn and none are read here.
    Text(
        text = "Cloud Backup & Restore",
        style = MaterialTheme.typography.titleMedium,
        color = SpotifyGreen
    )
    // 8 dp gap between the header and the card.
    Spacer(modifier = Modifier.height(8.dp))
    // The rounding comes from clipping the modifier rather than from Surface's shape parameter.
    // Everything drawn inside, including SettingsSyncColumn, is cut to the 8 dp corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        color = SpotifyCardGray,
        content = {
            SettingsSyncColumn(
                signedInEmailState = signedInEmail,
                syncStatusState = syncStatus,
                context = context,
                googleSignInLauncher = googleSignInLauncher,
                driveViewModel = driveViewModel,
                isAutoSyncEnabledState = isAutoSyncEnabled,
                isBackupWarningDialogVisibleState = isBackupWarningDialogVisible,
                intentSenderLauncher = intentSenderLauncher
            )
        }
    )
    // Trailing gap separates this section from the next list item.
    Spacer(modifier = Modifier.height(24.dp))
}
