/*
 * Shows a confirmation dialog for deleting an artist, with the delete button held disabled for a
 * short countdown. A remembered counter is lowered once per second by a launched effect, and each
 * change recomposes the confirm button's enabled state and label. Confirming runs the delete
 * callback and then the dismiss callback, in that order.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite
import kotlinx.coroutines.delay

/**
 * The caller controls visibility: the dialog closes only when onDismiss removes it from
 * composition, and showing it again restarts the countdown because the remembered state is created
 * anew.
 */
@Composable
fun DeleteArtistDialog(
    artistName: String,
    onDismiss: () -> Unit,
    onConfirmDelete: () -> Unit
) {
    // Seconds left before the delete button becomes enabled
    var countdown by remember { mutableIntStateOf(2) }

    // Keyed on Unit, so the loop starts once each time the dialog enters composition and is
    // cancelled if the dialog leaves before it ends.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            // Starting from 2, the value goes 2, 1, 0, so the button unlocks after about two
            // seconds.
            delay(1000)
            countdown -= 1
        }
    }

    // Back presses and taps outside the dialog go to onDismiss, which closes it without deleting.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Delete Artist",
                color = spotifyWhite,
                fontSize = 20.sp
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Are you sure you want to delete artist '$artistName'?",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "This will remove '$artistName' from all affiliated songs.",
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
                // Reads Delete (2), then Delete (1), then Delete Artist once the button is
                // enabled.
                Text(
                    if (countdown > 0) "Delete ($countdown)" else "Delete Artist",
                    color = Color(0xFF07090C)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = spotifyWhite)
            }
        },
        containerColor = spotifyDarkGray
    )
}
