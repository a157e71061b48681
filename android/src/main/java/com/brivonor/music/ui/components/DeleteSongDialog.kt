/*
 * Shows a confirmation dialog for permanently deleting a song, with the confirm button locked
 * during a short countdown. A LaunchedEffect lowers the remembered countdown once per second, and
 * each change recomposes the dialog so the button's enabled state and label follow it. Confirming
 * calls onConfirmDelete and then onDismiss, so the caller both performs the deletion and closes
 * the dialog, while Cancel calls only onDismiss.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brivonor.music.data.model.Song
import com.brivonor.music.ui.theme.SpotifyDarkGray
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

import kotlinx.coroutines.delay

/**
 * The song is only read for its title; the caller owns the dialog's visibility and must stop
 * showing it when onDismiss fires.
 */
@Composable
fun DeleteSongDialog(
    song: Song,
    onDismiss: () -> Unit,
    onConfirmDelete: () -> Unit
) {
    // The delete button stays disabled until this 2 second countdown reaches zero
    var countdown by remember { mutableIntStateOf(2) }

    // Keyed on Unit, the effect starts once each time the dialog enters composition and is
    // cancelled when it leaves, so reopening the dialog starts a fresh countdown from 2.
    LaunchedEffect(Unit) {
        // Counting from 2, the value is 1 after one second and 0 after two, at which point the
        // loop exits and the button enables.
        while (countdown > 0) {
            delay(1000L)
            countdown--
        }
    }

    // A back press or tap outside the dialog calls onDismiss alone, so nothing is deleted that
    // way.
    AlertDialog(
        containerColor = SpotifyDarkGray,
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Delete Song",
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold
                ),
                color = SpotifyWhite
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Are you sure you want to permanently delete '${song.title}' from Brivonor and all playlists?",
                    style = MaterialTheme.typography.bodyLarge,
                    color = SpotifyWhite
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "This action cannot be undone.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = SpotifySubtextGray
                )
            }
        },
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
                // The label reads "Delete (2)", then "Delete (1)", then "Delete Permanently" once
                // enabled.
                Text(
                    text = if (countdown > 0) "Delete ($countdown)" else "Delete Permanently",
                    color = Color(0xFF07090C)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = SpotifySubtextGray)
            }
        }
    )
}
