/*
 * Edits a playback speed as a local draft and hands it to the caller through onSpeedSelected,
 * always followed by onDismiss. The draft starts from currentSpeed, changes through the slider in
 * 0.05 steps, and appears formatted in the header badge; the preset cells read it to pick their
 * highlight. Done commits the draft, a preset commits its own value, and Cancel, back or an
 * outside tap commit nothing. The dialog holds no visibility flag of its own, so it stays on
 * screen until the caller stops composing it in response to onDismiss.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyDarkGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite
import java.util.Locale

/**
 * Dialog for choosing a playback speed.
 * The speed can be set with a slider and confirmed, or picked from a row of presets, which applies it immediately.
 */
@Composable
fun PlaybackSpeedDialog(
    currentSpeed: Float,
    onDismiss: () -> Unit,
    onSpeedSelected: (Float) -> Unit
) {
    // Not keyed on currentSpeed, so the draft is read once per dialog instance and a later
    // currentSpeed change does not reset it. It reaches the caller only through Done or a preset
    // tap.
    var speedValue by remember { mutableFloatStateOf(currentSpeed) }
    // Every preset lies inside the slider's 0.5 to 2.0 range and on its 0.05 grid, so a tapped
    // preset is also a position the slider can show and reach by dragging. The list order is the
    // left-to-right order of the cells.
    val presetSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

    // Dismissing by tapping outside or pressing back calls only onDismiss, so the slider draft is
    // dropped.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SpotifyDarkGray,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // SpaceBetween on the row puts this title at the start and the speed badge at the
                // end.
                Text(
                    text = "Playback Speed",
                    color = SpotifyWhite,
                    style = MaterialTheme.typography.titleLarge
                )
                // The badge reads speedValue, so it recomposes on every slider step and shows the
                // draft rather than currentSpeed until something is committed.
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = SpotifyGreen
                ) {
                    // Locale.US keeps '.' as the decimal separator whatever the device locale. 1.0
                    // shows as "1.00x".
                    Text(
                        text = String.format(Locale.US, "%.2fx", speedValue),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = SpotifyBlack,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The prompt names both ways to set a speed, but only the slider path waits for
                // Done.
                Text(
                    text = "Drag the slider or tap a speed preset:",
                    color = SpotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The slider below rounds every raw position to the nearest 0.05 by multiplying by
                // 20, rounding to a whole number and dividing back. A raw 1.137 gives 22.74, which
                // rounds to 23, so 1.15. A raw 0.512 gives 10.24, which rounds to 10, so 0.5. Both
                // range ends, 0.5 and 2.0, are on that grid, so snapping never moves a value
                // outside the range.
                Spacer(modifier = Modifier.height(16.dp))

                // Custom Dragging Slider (0.5x to 2.0x)
                Slider(
                    value = speedValue,
                    onValueChange = { newValue ->
                        // Snap to a smooth floating-point scale in steps of 0.05f
                        val snapped = Math.round(newValue * 20f) / 20f
                        speedValue = snapped
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0.5f..2.0f,
                    colors = SliderDefaults.colors(
                        thumbColor = SpotifyGreen,
                        activeTrackColor = SpotifyGreen,
                        inactiveTrackColor = SpotifyCardGray
                    )
                )

                // Each preset cell below takes weight 1f, so the six cells share the row's width
                // equally after the 4dp gaps, and the labels use an 11sp font to fit.
                Spacer(modifier = Modifier.height(16.dp))

                // Quick selection preset row buttons equaling the entire dialog's width
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // isSelected uses exact float equality. The slider snaps to multiples of 0.05
                    // (for example 1.23 * 20 = 24.6, which rounds to 25, giving 1.25), and every
                    // preset is exactly representable, so dragging onto a preset highlights it. An
                    // unsnapped currentSpeed such as 1.3 highlights none.
                    presetSpeeds.forEach { preset ->
                        val isSelected = speedValue == preset
                        // clip comes before clickable, so the touch ripple is cut to the 6dp
                        // rounded corners rather than the full rectangle.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .clickable {
                                    // A preset applies at once: the caller gets the value and the
                                    // dialog closes without Done.
                                    speedValue = preset
                                    // The caller receives the preset before onDismiss runs, so it
                                    // can apply the speed before hiding the dialog. Setting
                                    // speedValue just above only shows if the dialog is still
                                    // composed afterwards.
                                    onSpeedSelected(preset)
                                    // Without this call the dialog would stay open after a preset
                                    // tap, since closing is left to the caller.
                                    onDismiss()
                                },
                            color = if (isSelected) SpotifyGreen else SpotifyCardGray
                        ) {
                            // Float.toString gives "1.0x" and "0.5x", so presets use a different
                            // number format from the header badge.
                            Text(
                                text = "${preset}x",
                                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                                color = if (isSelected) SpotifyBlack else SpotifyWhite,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = 11.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                ),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSpeedSelected(speedValue)
                    onDismiss()
                }
            ) {
                // Done commits speedValue even when it was not changed.
                Text("Done", color = SpotifyGreen, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel discards the draft the same way.
                Text("Cancel", color = SpotifyWhite)
            }
        }
    )
}
