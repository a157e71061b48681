/*
 * Shows a confirmation dialog for deleting a playlist, with the delete button held disabled for a
 * short countdown. A remembered counter starts at 2 and a coroutine lowers it once per second. The
 * button's enabled state and label both read that counter, so they recompose on each tick.
 * Confirming calls onConfirmDelete and then onDismiss, so the caller does not have to close the
 * dialog itself.
 */
package com.brivonor.music.ui.components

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brivonor.music.data.model.Playlist
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

import kotlinx.coroutines.delay

@Composable
fun DeletePlaylistDialog(
    playlist: Playlist,
    onDismiss: () -> Unit,
    onConfirmDelete: () -> Unit
) {
    // Seconds left before the delete button becomes enabled
    var countdown by remember { mutableIntStateOf(2) }
    
    // Keyed on Unit, so the countdown runs once each time the dialog enters composition, and it is
    // cancelled if the dialog leaves composition first. From 2, the button reads "Delete (2)",
    // then "Delete (1)" after one second, and is enabled as "Delete Playlist" after two.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Back press or an outside tap calls onDismiss at any time, even while the countdown is still
    // running.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete Playlist?", color = spotifyWhite) },
        text = { 
            Column {
                Text(
                    "Are you sure you want to delete '${playlist.title}'?",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "This action will permanently remove the playlist. Songs inside will remain in your library.",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        containerColor = spotifyDarkGray,
        confirmButton = {
            Button(
                onClick = {
                    onConfirmDelete()
                    onDismiss()
                },
                enabled = countdown == 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFC084FC),
                    disabledContainerColor = Color(0xFFC084FC).copy(alpha = 0.4f)
                )
            ) {
                // While disabled, the label shows the seconds left, so the user can see when
                // deletion becomes possible.
                Text(
                    text = if (countdown > 0) "Delete ($countdown)" else "Delete Playlist",
                    color = Color(0xFF07090C)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only closes the dialog; onConfirmDelete is never called from here.
                Text("Cancel", color = spotifyWhite)
            }
        }
    )
}
