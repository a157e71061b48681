/*
 * Glue between the settings UI and the managers it drives. Sign-in and restore never start
 * activities themselves: they build an Intent or receive an IntentSenderRequest and hand it to a
 * launcher registered in a composable, which gets the result. Sign-out goes through the view model
 * and shows a toast from its completion callback. Auto-sync and the backup warning only write a
 * setting or a visibility flag. The equalizer item collects EqualizerManager.eqState and passes
 * that State holder down to the section composable.
 */
package com.brivonor.music.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.data.manager.GoogleDriveManager
import com.brivonor.music.playback.EqualizerManager
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyGreen

/**
 * The sign-in result arrives in the callback registered with googleSignInLauncher, not here.
 */
internal fun launchGoogleSignIn(context: Context, googleSignInLauncher: ManagedActivityResultLauncher<Intent, *>){
    // Builds the sign-in intent from the client GoogleDriveManager returns for this context.
    // Nothing is started until the intent is handed to the launcher on the next line.
    val intent = GoogleDriveManager.getGoogleSignInClient(context).signInIntent
    googleSignInLauncher.launch(intent)
}

internal fun signOutFromDrive(driveViewModel: SettingsDriveViewModel, context: Context){
    // The toast is shown from the completion callback, so it appears only when signOut invokes it.
    driveViewModel.signOut(context) { showSignedOutToast(context) }
}

/**
 * A short toast on the given context. Above, it is called from the sign-out completion callback.
 */
internal fun showSignedOutToast(context: Context){
    Toast.makeText(context, "Signed out of Google Account", Toast.LENGTH_SHORT).show()
}

/**
 * The cast throws ClassCastException unless status is SyncStatus.Loading, so call this only after
 * checking for that state.
 */
internal fun syncProgress(status: SyncStatus): Float = (status as SyncStatus.Loading).progress

/**
 * Passes the auto-sync choice straight to CloudBackupManager without touching any local state. Any
 * switch showing this setting depends on its State source picking up the write.
 */
internal fun updateAutoSync(context: Context, enabled: Boolean){
    CloudBackupManager.setAutoSyncEnabled(context, enabled)
}

/**
 * Only opens the dialog by setting its visibility flag to true. This function never sets the flag
 * back to false.
 */
internal fun showBackupWarningDialog(isBackupWarningDialogVisible: MutableState<Boolean>){
    writeBackupWarningDialogVisible(isBackupWarningDialogVisible, true)
}

internal fun restoreFromDrive(
    driveViewModel: SettingsDriveViewModel,
    context: Context,
    intentSenderLauncher: ManagedActivityResultLauncher<IntentSenderRequest, *>
) {
    // The view model hands back an IntentSenderRequest instead of starting it, because only the
    // launcher registered in the composable can start it and receive its result.
    driveViewModel.startRestore(
        context,
        { intentSenderRequest ->
            launchRestoreRequest(intentSenderLauncher, intentSenderRequest)
        }
    )
}

/**
 * Starts the system UI that the request describes. Its result goes to the callback registered with
 * intentSenderLauncher, not back to this function.
 */
internal fun launchRestoreRequest(
    intentSenderLauncher: ManagedActivityResultLauncher<IntentSenderRequest, *>,
    intentSenderRequest: IntentSenderRequest
) {
    intentSenderLauncher.launch(intentSenderRequest)
}

/**
 * The equalizer state is collected here at the lazy-item level, so the section below receives a
 * State holder instead of collecting one itself.
 */
@Composable
internal fun LazyItemScope.EqualizerSection(context: Context) {
    Text(
        "Aesthetic Audio Equalizer",
        style = MaterialTheme.typography.titleMedium,
        color = spotifyGreen,
        modifier = Modifier.padding(bottom = 8.dp)
    )

    // collectAsState recomposes this section on every eqState emission.
    val eqState = EqualizerManager.eqState.collectAsState()

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        color = spotifyCardGray
    ) {
        // The named argument eqState matches only the top-level EqualizerSection(eqState,
        // context), not this LazyItemScope extension, so the call does not recurse into itself.
        EqualizerSection(eqState = eqState, context = context)
    }

    // 24 dp gap before the next list item.
    Spacer(modifier = Modifier.height(24.dp))
}
