/*
 * Shows a confirmation dialog for turning off online suggestions, with the confirm button locked
 * behind a four-second countdown. A LaunchedEffect lowers timerSeconds once per second, and the
 * button label, the hint text and the button's enabled state are all derived from that one
 * counter. Confirming calls onConfirmDisable and then onDismiss, while Cancel and dialog dismissal
 * call only onDismiss.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.ui.theme.SpotifyBlack
import com.brivonor.music.shared.ui.theme.SpotifyCardGray
import com.brivonor.music.shared.ui.theme.SpotifyDarkGray
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite
import kotlinx.coroutines.delay

/**
 * The counter and its effect live only while the dialog is composed, so every time the caller
 * shows the dialog again the countdown restarts from 4.
 */
@Composable
fun DisableOnlineSuggestionsDialog(
    onDismiss: () -> Unit,
    onConfirmDisable: () -> Unit,
) {
    // Held in remember so recompositions keep the count. Starting at 4 locks the confirm button
    // for about four seconds.
    var timerSeconds by remember { mutableIntStateOf(4) }
    
    // Counts down once per second; the confirm button unlocks at zero.
    LaunchedEffect(Unit) {
        // Stops at zero, so the count never goes negative. Leaving the composition cancels the
        // pending delay and ends the loop.
        while (timerSeconds > 0) {
            // The wait comes before each decrement, so the label shows 4 s for a full second
            // first. The count then runs 4, 3, 2, 1, 0.
            delay(1000L)
            timerSeconds -= 1
        }
    }
    
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (timerSeconds == 0) {
                        // The click re-checks zero as well as the enabled flag, so a tap cannot
                        // confirm before the countdown ends.
                        onConfirmDisable()
                        // Confirming also closes the dialog, so onDismiss runs on this path too,
                        // always after onConfirmDisable.
                        onDismiss()
                    }
                },
                enabled = timerSeconds == 0,
                colors = ButtonDefaults.buttonColors(
                    containerColor = SpotifyGreen,
                    disabledContainerColor = SpotifyCardGray
                )
            ) {
                // With two seconds left this reads "Turn Off (2 s)". Black text matches the green
                // enabled container.
                Text(
                    text = if (timerSeconds > 0) "Turn Off ($timerSeconds s)" else "Confirm Turn Off",
                    color = if (timerSeconds == 0) SpotifyBlack else SpotifySubtextGray,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel stays usable throughout the countdown.
                Text("Cancel", color = SpotifySubtextGray)
            }
        },
        title = {
            Text("Turn Off Online Suggestions?", color = SpotifyWhite)
        },
        text = {
            Column {
                Text(
                    text = "Turning off online suggestions will disable live recommendations on Home and hide online suggestion settings.",
                    color = SpotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                // This hint tracks the same count as the button label.
                if (timerSeconds > 0) {
                    Text(
                        text = "Button unlocks in $timerSeconds second(s)...",
                        color = SpotifyGreen,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                    )
                } else {
                    // Shown once the count reaches zero, on the same recomposition that enables
                    // the button.
                    Text(
                        text = "Ready to turn off.",
                        color = SpotifyGreen,
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        },
        containerColor = SpotifyDarkGray
    )
}
