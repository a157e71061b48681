/*
 * Lays out the inside of the wipe-data card that WipeDataSection draws: an uninstall note, a
 * divider, then a row that pairs the wipe description with a Wipe button. The button goes through
 * showWipeDataDialog, which only writes the flag the caller passes in, so this file neither shows
 * a dialog nor deletes anything.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.ui.theme.SpotifyBlack
import com.brivonor.music.shared.ui.theme.SpotifyCardGray
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

/**
 * Holds no wipe logic: it only raises the shared flag, so whatever observes that state decides
 * what happens when it becomes true.
 */
@Composable
internal fun WipeDataSettingsContent(isWipeDataDialogVisible: MutableState<Boolean>) {
    // The 16dp padding gives the text its margin inside the card, since the Surface in
    // WipeDataSection adds none.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Uninstall Data Preservation",
            color = SpotifyWhite,
            style = MaterialTheme.typography.titleMedium
        )
        // The note only informs; no code here reacts to an uninstall.
        Text(
            text = "Android OS will prompt 'Keep Brivonor's data?' when uninstalling this app on your phone.",
            color = SpotifySubtextGray,
            style = MaterialTheme.typography.bodyMedium
        )
        // The divider splits the uninstall note from the wipe action row.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp),
            color = SpotifyBlack
        )
        // SpaceBetween together with the weighted column keeps the button at the right edge,
        // whatever the length of the text.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take the space left after the button, so the long
            // description wraps instead of pushing the button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Wipe All Local Data",
                    color = SpotifyWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Permanently erases all local playlists, custom artists, and saved settings",
                    color = SpotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The 8dp gap keeps the wrapped description from touching the button.
            Spacer(modifier = Modifier.width(8.dp))
            // Opens the confirmation dialog instead of wiping right away
            OutlinedButton(
                onClick = { showWipeDataDialog(isWipeDataDialogVisible) },
                colors = ButtonDefaults.buttonColors(
                    contentColor = Color(4290807036L)
                )
            ) {
                // The label is short, so the button stays narrow and leaves more width to the
                // weighted description.
                Text(text = "Wipe")
            }
        }
    }
}

/**
 * Sets the flag to true and never clears it; whoever owns the dialog must reset it to false on
 * dismiss or it stays open.
 */
internal fun showWipeDataDialog(isWipeDataDialogVisible: MutableState<Boolean>) {
    isWipeDataDialogVisible.value = true
}

