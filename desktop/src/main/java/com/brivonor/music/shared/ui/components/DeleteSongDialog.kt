/*
 * Asks the user to confirm permanently deleting a song, keeping the confirm button disabled until
 * a short countdown finishes. A LaunchedEffect lowers a remembered counter once per second, and
 * each change recomposes the button's enabled state and label. Confirming calls onConfirmDelete
 * and then onDismiss, so the deletion callback runs before the dismiss callback.
 */
package com.brivonor.music.shared.ui.components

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

import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

import kotlinx.coroutines.delay

@Composable
fun DeleteSongDialog(
    song: Song,
    onDismiss: () -> Unit,
    onConfirmDelete: () -> Unit
) {
    // Seconds left before the delete button becomes enabled
    var countdown by remember { mutableIntStateOf(2) }
    
    // Keyed on Unit, so the countdown starts once when the dialog enters composition and is not
    // restarted by recomposition; leaving composition cancels it.
    LaunchedEffect(Unit) {
        // Starting from 2, this runs two one-second ticks, so the button becomes enabled after
        // about two seconds.
        while (countdown > 0) {
            delay(1000L)
            countdown--
        }
    }

    // Tapping outside or pressing back calls only onDismiss, so the song is not deleted.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete Song") },
        text = { 
            Column {
                Text(
                    "Are you sure you want to permanently delete '${song.title}' from Brivonor and all playlists?",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "This action cannot be undone.",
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
                // Shows "Delete (2)", then "Delete (1)", then "Delete Permanently" once the
                // countdown reaches 0.
                Text(
                    if (countdown > 0) "Delete ($countdown)" else "Delete Permanently",
                    color = Color(0xFF07090C)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
