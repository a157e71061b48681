/*
 * Shows a modal dialog for choosing the playback output, offering a single "Built-in Speaker"
 * entry. Choosing it passes null to PlaybackManager.setPreferredAudioDevice and then calls the
 * caller's onDismiss. Closing the dialog any other way, by the Close button or a dismiss request,
 * only calls onDismiss and leaves the device preference untouched.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.playback.PlaybackManager
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifySubtextGray

@Composable
fun AudioOutputSwitcherBottomSheet(
    onDismiss: () -> Unit
) {
    // Visibility belongs to the caller: this composable has no shown/hidden state of its own, so
    // every exit path goes through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = {
            Column {
                Text("Audio Output", style = MaterialTheme.typography.titleLarge)
            }
        },
        text = {
            Column {
                Text(
                    "Select output device for playback:",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))

                // Default device option: clears the preferred device
                val onSelectDefault = remember(onDismiss) {
                    {
                        // The preference is changed before onDismiss runs, so the choice is made
                        // no matter what the caller does when the dialog is dismissed.
                        PlaybackManager.setPreferredAudioDevice(null)
                        onDismiss()
                    }
                }

                // The clip comes before clickable in the modifier chain, so the press ripple stays
                // inside the 8dp rounded corners.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onSelectDefault),
                    color = spotifyCardGray
                ) {
                    Text(
                        text = "Built-in Speaker",
                        modifier = Modifier
                            .padding(16.dp)
                            .fillMaxWidth(),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        },
        containerColor = spotifyDarkGray
    )
}
