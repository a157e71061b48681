/*
 * Shows the equalizer settings card. It has a title row with a switch bound to EqState.isEnabled,
 * and below it the full EqualizerContent, which only appears while the equalizer is on. The switch
 * and the animated block read the same flag from eqState. Toggles go to
 * EqualizerManager.setEnabled instead of local state, so both the switch and the block follow the
 * manager's state.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.playback.EqualizerManager
import com.brivonor.music.shared.ui.theme.SpotifyBlack
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

// Equalizer section of the settings screen: header texts with an enable switch,
// and the details that expand below while the equalizer is enabled.
@Composable
fun EqualizerSection(
    eqState: State<EqualizerManager.EqState>,
    context: Any?
) {
    // The 16 dp padding surrounds both the header row and the expanding details.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the switch to the right end of the row, with the texts on the left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the texts whatever width the switch leaves, so a long subtitle wraps
            // instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Equalizer Engine",
                    color = SpotifyWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                // This subtitle is fixed text. The number of sliders shown follows
                // BAND_FREQUENCIES.
                Text(
                    text = "5-band frequency shaping for speakers and headphones",
                    color = SpotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The switch keeps no state of its own. It shows eqState and passes each toggle to
            // EqualizerManager, so it only flips once eqState carries the new value.
            Switch(
                checked = eqState.value.isEnabled,
                onCheckedChange = { EqualizerManager.setEnabled(context, it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = SpotifyBlack,
                    checkedTrackColor = SpotifyGreen
                )
            )
        }

        // This reads the same isEnabled flag as the switch, so the details expand and fade in, or
        // shrink and fade out, in step with it.
        AnimatedVisibility(
            visible = eqState.value.isEnabled,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // This passes the State holder rather than its current value.
            EqualizerContent(eqState, context)
        }
    }
}
