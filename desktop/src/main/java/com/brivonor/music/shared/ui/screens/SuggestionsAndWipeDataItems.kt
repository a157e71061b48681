/*
 * Holds the settings handlers and pieces that sit between the controls in SuggestionsSettings and
 * the values stored by CloudBackupManager, plus the erase and wipe blocks. The two handlers take
 * the raw control value, store it through CloudBackupManager and, for the switch, may show a
 * Toast; they keep no state of their own. The composables only lay out controls and pass the
 * caller's MutableState flags down, so opening any dialog comes down to setting a flag to true.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import androidx.compose.foundation.layout.Spacer
import kotlin.math.roundToInt

/**
 * Receives the switch's new value from SuggestionsSettings; context is passed untouched to both
 * CloudBackupManager and the Toast.
 */
internal fun onEnhancePlaylistsChanged(
    context: Any?,
    checked: Boolean
) {
    // The setting is saved before any message appears, so the toast reflects a change that has
    // already been stored.
    CloudBackupManager.setEnhancePlaylistsEnabled(context, checked)
    // Only switching the option off shows a toast. Switching it on saves the setting silently.
    if (!checked) {
        com.brivonor.music.shared.ui.Toast.makeText(
            context,
            "Enhance Playlists OFF: Suggested songs hidden for artist biography playlists",
            com.brivonor.music.shared.ui.Toast.LENGTH_SHORT
        ).show()
    }
}

internal fun onRefreshIntervalChanged(
    context: Any?,
    value: Float
) {
    // The slider value is rounded to the nearest hour, then held to 1..24 hours. For example, 5.9999995
    // gives 6, 0.4 gives 0 and then 1, and 30.0 gives 24.
    val newHours = value.roundToInt().coerceAtLeast(1).coerceAtMost(24)
    // The slider calls its handler on every change while dragging, so this store runs many times,
    // often with the same hour: 5.6 and 6.3 both store 6.
    CloudBackupManager.setSuggestionsRefreshIntervalHours(context, newHours)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside an AnimatedVisibility
 * content block.
 */
@Composable
internal fun AnimatedVisibilityScope.EraseSuggestionsButton(
    isEraseSuggestionsDialogVisible: MutableState<Boolean>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
         // The divider sits above the button to separate it from the slider block that
         // SuggestionsSettings draws before it.
         HorizontalDivider(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
            color = spotifyBlack
        )
        // A tap only sets the dialog flag to true. Nothing is erased from this button.
        OutlinedButton(
            onClick = {
                isEraseSuggestionsDialogVisible.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = spotifyBlack,
                contentColor = Color(0xFFC084FC)
            ),
            border = BorderStroke(1.dp, Color(0xFFC084FC))
        ) {
            // The label lives in its own composable; the button's text and its border use the same
            // colour value.
            EraseSuggestionsButtonLabel()
        }
    }
}

@Composable
internal fun EraseSuggestionsButtonLabel() {
    Text(text = "Erase Saved Suggestions", fontWeight = FontWeight.Bold)
}

/**
 * The LazyItemScope receiver limits callers to items of a lazy list.
 */
@Composable
internal fun LazyItemScope.WipeDataSection(
    isWipeDataDialogVisible: MutableState<Boolean>
) {
    Text(
        text = "Data & Uninstall Preferences",
        style = MaterialTheme.typography.titleMedium,
        color = spotifyGreen
    )
    Spacer(modifier = Modifier.height(8.dp))
    // The clip with RoundedCornerShape rounds the card's corners; the Surface adds no padding, so
    // WipeDataSettingsContent supplies its own inner spacing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        color = spotifyCardGray
    ) {
        // The flag is handed on unchanged, so the wipe button sets the very state that the caller
        // of WipeDataSection observes.
        WipeDataSettingsContent(isWipeDataDialogVisible)
    }
}
