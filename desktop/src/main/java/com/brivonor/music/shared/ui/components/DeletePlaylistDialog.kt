/*
 * Shows a confirmation dialog before a playlist is deleted, naming the playlist by its title. A
 * counter starting at 2 is decremented once per second by a coroutine, and the confirm button is
 * enabled only when the counter reaches 0, showing the seconds left until then. Confirming calls
 * onConfirmDelete and then onDismiss, while Cancel and any dismiss request call only onDismiss.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

import kotlinx.coroutines.delay

@Composable
fun DeletePlaylistDialog(
    playlist: Playlist,
    onDismiss: () -> Unit,
    onConfirmDelete: () -> Unit
) {
    // The delete button stays disabled until this countdown reaches zero
    var countdown by remember { mutableIntStateOf(2) }

    // Keyed on Unit, so the countdown starts once when the dialog enters composition and is
    // cancelled if the dialog leaves it; from 2 it goes 2, 1, 0 over about two seconds.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            // Waiting before each decrement keeps the label at "Delete (2)" for the whole first
            // second instead of dropping to 1 at once.
            delay(1000L)
            countdown--
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = spotifyDarkGray,
        title = { Text("Delete Playlist?", color = spotifyWhite, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Are you sure you want to delete '${playlist.title}'?",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "This action will permanently remove the playlist. Songs inside will remain in your library.",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            val onSafeDelete = remember(onConfirmDelete, onDismiss) { {
                // Confirming runs onConfirmDelete and then onDismiss, in that order; remembering
                // the lambda keyed on both callbacks keeps the same instance across recompositions
                // until either callback changes.
                onConfirmDelete()
                onDismiss()
            } }
            Button(
                onClick = onSafeDelete,
                enabled = countdown == 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFC084FC),
                    disabledContainerColor = Color(0xFFC084FC).copy(alpha = 0.4f)
                )
            ) {
                // While counting, the label shows the seconds left, for example "Delete (1)"; at 0
                // it switches to "Delete Playlist" at the same time as the button becomes enabled.
                Text(
                    text = if (countdown > 0) "Delete ($countdown)" else "Delete Playlist",
                    color = Color(0xFF07090C)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = spotifyWhite, fontWeight = FontWeight.Bold)
            }
        }
    )

}
