/*
 * Two confirmation dialogs for destructive settings actions. Both take onDismiss and a confirm
 * callback, and on confirm they call the confirm callback first and onDismiss second. The caller's
 * action therefore runs before the caller hides the dialog. The delete dialog confirms at once.
 * The erase dialog keeps its own countdown state and unlocks its confirm button only when that
 * state reaches zero.
 */
package com.brivonor.music.shared.ui.screens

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import kotlinx.coroutines.delay

/**
 * Confirms removing an offline download. The dialog holds no state of its own, so whether it shows
 * is decided entirely by the caller, which hides it in onDismiss.
 */
@Composable
fun DeleteConfirmationDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // A back press or an outside tap calls onDismiss only, so nothing is deleted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(); onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen, contentColor = spotifyBlack)
            ) {
                Text("Delete", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = spotifySubtextGray)
            }
        },
        title = { Text("Remove Offline Download?", color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = {
            Text(
                text = "This will erase the high-fidelity offline files from your local device storage.",
                color = spotifySubtextGray,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        containerColor = spotifyDarkGray
    )
}

// Asks to confirm erasing saved suggestions; the confirm button unlocks only after a short countdown.
@Composable
fun EraseSuggestionsDialog(onDismiss: () -> Unit, onConfirmErase: () -> Unit) {
    // This is held only while the dialog is composed, so every reopening restarts the countdown at
    // 4.
    var timerSeconds by remember { mutableIntStateOf(4) }

    // Keyed on Unit, so this runs once each time the dialog enters composition and is cancelled
    // when it leaves, so the counter never ticks after dismissal. It stops at 0 and never goes
    // negative: from 4 it takes four one-second ticks.
    LaunchedEffect(Unit) {
        // The condition is tested before each delay. Each decrement recomposes the button label,
        // the enabled flag and the hint, which all read timerSeconds.
        while (timerSeconds > 0) {
            delay(1000)
            timerSeconds--
        }
    }

    // Back and outside taps call onDismiss even during the countdown, so the dialog can close
    // before it unlocks without onConfirmErase ever running. The confirm click also checks
    // timerSeconds == 0 itself, besides the enabled flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { if (timerSeconds == 0) { onConfirmErase(); onDismiss() } },
                enabled = timerSeconds == 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFC084FC),
                    disabledContainerColor = spotifyCardGray
                )
            ) {
                // With 3 seconds left the label reads "Erase (3 s)", and at 0 it reads "Confirm
                // Erase".
                Text(
                    text = if (timerSeconds > 0) "Erase ($timerSeconds s)" else "Confirm Erase",
                    color = if (timerSeconds == 0) spotifyBlack else spotifySubtextGray,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = spotifySubtextGray)
            }
        },
        title = { Text("Erase All Extra Suggestions?", color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text(
                    text = "This will erase all saved extra artist suggestions and custom track modifications across artist playlists, without removing your Home screen recommendations.",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                // This reads the same counter as the button, so the hint and the unlock switch
                // together.
                if (timerSeconds > 0) {
                    // The hint shows the same count as the button label, so "Button unlocks in 2
                    // second(s)..." appears beside "Erase (2 s)".
                    Text(
                        text = "Button unlocks in $timerSeconds second(s)...",
                        color = Color(0xFFC084FC),
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                    )
                } else {
                    Text(
                        text = "Ready to erase.",
                        color = spotifyGreen,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        },
        containerColor = spotifyDarkGray
    )
}
