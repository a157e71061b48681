/*
 * Composes the settings screen's erase-suggestions confirmation and holds its visibility in one
 * flag remembered across recompositions. The dialog gets two callbacks. One clears the flag, which
 * removes the dialog from composition. The other asks the drive view model to clear server
 * suggestions. The flag lives in remember, so it survives recomposition but goes back to false
 * whenever this composable leaves composition and enters it again.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import kotlinx.coroutines.delay

// A repeat of SettingsScreen (SettingsScreen.kt holds the fuller copy); kept out of the build, since
// the two would be conflicting overloads.
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    driveViewModel: SettingsDriveViewModel = viewModel()
) {
    // The erase dialog is composed only while this is true, and setting it false discards its
    // countdown.
    var showEraseDialog by remember { mutableStateOf(false) }

    // Reading the flag here subscribes this composable to it. When onDismiss writes false, a
    // recomposition follows that drops the dialog.
    if (showEraseDialog) {
        // This only calls the erase; closing is left to the dialog, which calls onDismiss after
        // confirming.
        EraseSuggestionsDialog(
            onDismiss = { showEraseDialog = false },
            onConfirmErase = { driveViewModel.clearServerSuggestions() }
        )
    }
}
