/*
 * Shows a settings row whose switch mirrors a Boolean State owned by the caller, and below it an
 * animated block that holds SuggestionsSettings only while that State is true. A tap on the switch
 * goes to onOnlineSuggestionsToggled, which either raises the disable-dialog flag or writes the
 * setting through CloudBackupManager. Neither function writes isOnlineSuggestionsEnabled itself,
 * so both the switch and the settings block change only when whoever owns that State updates it.
 * The two dialog flags are MutableStates shared with the code that shows those dialogs, and
 * context is passed on untyped to the manager and the settings block.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.ui.theme.SpotifyBlack
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

// Online home suggestions row with its switch and the expandable content shown while the feature is on.
// Switching it off opens the disable dialog instead of turning the setting off directly.
@Composable
fun onlineSuggestionsSection(
    context: Any?,
    isOnlineSuggestionsEnabled: State<Boolean>,
    isDisableOnlineSuggestionsDialogVisible: MutableState<Boolean>,
    isEnhancePlaylistsEnabled: State<Boolean>,
    refreshIntervalHours: State<Int>,
    isEraseSuggestionsDialogVisible: MutableState<Boolean>
) {
    // The 16dp padding on every side covers both the switch row and the expandable settings, so
    // the settings line up with the row text when they expand.
    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // fillMaxWidth with SpaceBetween pushes the switch to the right edge, and CenterVertically
        // centres it against the two-line text block.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the texts the width the switch leaves, so long descriptions wrap
            // instead of pushing the switch off screen.
            Column(modifier = Modifier.weight(1f)) {
                // The title and description are fixed strings and do not change with the switch
                // state.
                Text(text = "Online Home Suggestions", color = SpotifyWhite, style = MaterialTheme.typography.titleMedium)
                Text(text = "Show live trending artists & featured mixes on Home page", color = SpotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
            }
            // checked reads the passed-in state rather than local state. A tap does not flip the
            // switch by itself; it moves only when isOnlineSuggestionsEnabled changes.
            Switch(
                checked = isOnlineSuggestionsEnabled.value,
                onCheckedChange = { newValue ->
                    onOnlineSuggestionsToggled(context, isDisableOnlineSuggestionsDialogVisible, newValue)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = SpotifyBlack,
                    checkedTrackColor = SpotifyGreen
                )
            )
        }

        // The advanced options exist only while the feature is on, and they collapse with it when
        // it goes off.
        AnimatedVisibility(
            visible = isOnlineSuggestionsEnabled.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // The child content extends this AnimatedVisibilityScope, so it joins the same enter
            // and exit animation.
            SuggestionsSettings(
                context = context,
                enhancePlaylistsEnabled = isEnhancePlaylistsEnabled,
                refreshIntervalHours = refreshIntervalHours,
                isEraseSuggestionsDialogVisible = isEraseSuggestionsDialogVisible
            )
        }
    }
}

/**
 * Turning off only raises the dialog and leaves the stored setting unchanged. Turning on is
 * written straight through CloudBackupManager with no confirmation.
 */
internal fun onOnlineSuggestionsToggled(
    context: Any?,
    isDisableOnlineSuggestionsDialogVisible: MutableState<Boolean>,
    newValue: Boolean
) {
    // newValue is the value the switch asks for, the opposite of what checked showed, so false
    // means the user tapped a switch that was on.
    if (!newValue) {
        // Only the dialog flag changes here, so isOnlineSuggestionsEnabled still reads true and
        // the switch and the settings block stay visible while the dialog is open.
        isDisableOnlineSuggestionsDialogVisible.value = true
    } else {
        // The literal true equals newValue in this branch; nothing here writes
        // isOnlineSuggestionsEnabled, so the switch moves only when that State picks up the
        // change.
        CloudBackupManager.setOnlineSuggestionsEnabled(context, true)
    }
}
