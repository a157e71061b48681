/*
 * Shows a confirmation dialog for deleting an artist, with the delete button held disabled by a
 * short countdown that starts when the dialog enters composition. The countdown state controls
 * both whether the button is enabled and what its label says. Confirming calls onConfirmDelete and
 * then onDismiss, so the caller only has to hide the dialog in onDismiss.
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
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite
import kotlinx.coroutines.delay

/**
 * A confirmation dialog to confirm artist deletion with countdown.
 */
@Composable
fun DeleteArtistDialog(
    artistName: String,
    onDismiss: () -> Unit,
    onConfirmDelete: () -> Unit
) {
    // Starts at 2 seconds, and remember keeps the value across recompositions, so the countdown is
    // not reset when the label updates.
    var countdown by remember { mutableIntStateOf(2) }

    // The Unit key makes this run once each time the dialog enters composition. Trace: 2, then 1
    // after one second, then 0 after two seconds, and the loop ends. It is cancelled if the dialog
    // leaves composition first.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Tapping outside or pressing back calls only onDismiss, so the artist is never deleted
    // through these paths.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Delete Artist",
                color = spotifyWhite
            )
        },
        text = {
            Column {
                // The artist name is inserted as given. An empty name shows empty quotes.
                Text(
                    text = "Are you sure you want to delete artist '$artistName'?",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "This will remove '$artistName' from all affiliated songs.",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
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
                // Shows "Delete (2)" and then "Delete (1)", and changes to "Delete Artist" when
                // the count reaches 0, which is also when the button becomes enabled.
                Text(
                    text = if (countdown > 0) "Delete ($countdown)" else "Delete Artist",
                    color = Color(0xFF07090C)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel dismisses without calling onConfirmDelete, even after the countdown has
                // finished.
                Text("Cancel")
            }
        },
        containerColor = spotifyDarkGray
    )
}
