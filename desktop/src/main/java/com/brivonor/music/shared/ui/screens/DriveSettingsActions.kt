/*
 * Holds small helpers for the Drive and equalizer parts of the settings UI: sign-out with a
 * confirming toast, reading sync progress, switching auto sync, showing the backup warning dialog,
 * and an equalizer section for a lazy list. Each helper forwards to a view model, a manager or a
 * shared state writer, and none holds state of its own.
 */
package com.brivonor.music.shared.ui.screens

import com.brivonor.music.shared.ui.Toast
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
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.playback.EqualizerManager
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyGreen


/**
 * context is typed Any? and is passed unchanged both to signOut and to the toast.
 */
internal fun signOutFromDrive(driveViewModel: SettingsDriveViewModel, context: Any?){
    // The toast is shown from the completion callback, so it appears only when signOut invokes it.
    driveViewModel.signOut(context) { showSignedOutToast(context) }
}

internal fun showSignedOutToast(context: Any?){
    Toast.makeText(context, "Signed out of Google Account", Toast.LENGTH_SHORT).show()
}

/**
 * The cast throws ClassCastException unless status is SyncStatus.Loading, so call this only after
 * checking for that state.
 */
internal fun syncProgress(status: SyncStatus): Float = (status as SyncStatus.Loading).progress

internal fun updateAutoSync(context: Any?, enabled: Boolean){
    CloudBackupManager.setAutoSyncEnabled(context, enabled)
}

/**
 * This helper only ever sets the flag to true. Hiding the dialog has to go through another call.
 */
internal fun showBackupWarningDialog(isBackupWarningDialogVisible: MutableState<Boolean>){
    writeBackupWarningDialogVisible(isBackupWarningDialogVisible, true)
}



/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item. It emits a heading,
 * a rounded card and a 24 dp gap in that order.
 */
@Composable
internal fun LazyItemScope.EqualizerSection(context: Any?) {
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
        // Takes eqState and context as named arguments, so this resolves to a different
        // EqualizerSection overload rather than a recursive call to this one.
        EqualizerSection(eqState = eqState, context = context)
    }

    Spacer(modifier = Modifier.height(24.dp))
}
