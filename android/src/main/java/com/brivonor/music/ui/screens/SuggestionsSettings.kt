/*
 * Lays out the suggestions part of settings as one column: a switch for enhancing playlists, a
 * slider for the hours between suggestion refreshes, and an erase area that slides in only while
 * enhancing is on. Both controls take their shown values from the State parameters through
 * readEnhancePlaylistsEnabled and readRefreshIntervalHours. They report input through
 * onEnhancePlaylistsChanged and onRefreshIntervalChanged, which save through CloudBackupManager.
 * The erase flag is never read here; it goes straight to EraseSuggestionsButton.
 */
package com.brivonor.music.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

// Animated settings content: the enhance-playlists switch, the suggestions
// refresh interval slider and the erase-suggestions area.
@Composable
internal fun AnimatedVisibilityScope.SuggestionsSettings(
    context: Context,
    enhancePlaylistsEnabled: State<Boolean>,
    refreshIntervalHours: State<Int>,
    isEraseSuggestionsDialogVisible: MutableState<Boolean>,
) {
    // All three parts share one column, and the erase area comes last, so its vertical expansion
    // grows the column downward and leaves everything above it in place.
    Column {

        // A 12 dp divider in the black palette colour separates this block from whatever the
        // enclosing settings card draws above it.
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = spotifyBlack)

        // ── Enhance Playlists toggle (default ON) ─────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text take the width the switch leaves, so the long description
            // wraps instead of pushing the switch off the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = "Enhance Playlists",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Suggests trial songs & shows load more arrow on artist playlists. " +
                        "On by default.",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The switch only shows what readEnhancePlaylistsEnabled returns; a tap flips it only
            // once that read reflects the change made by onEnhancePlaylistsChanged.
            Switch(
                checked = readEnhancePlaylistsEnabled(enhancePlaylistsEnabled),
                onCheckedChange = { checked -> onEnhancePlaylistsChanged(context, checked) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = spotifyBlack,
                    checkedTrackColor = spotifyGreen
                )
            )
        }

        // A second divider with the same spacing sets the interval controls apart from the switch
        // row.
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = spotifyBlack)

        // ── Refresh interval slider ────────────────────────────────────────────
        Column {
            // SpaceBetween pins the hour label to the right edge, across from the title. Top
            // alignment keeps the two texts level on their first line if the title wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Refresh Suggestions Interval",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium
                )
                // The label and the slider both read refreshIntervalHours, so the "Nh" text always
                // matches the thumb position.
                Text(
                    text = "${readRefreshIntervalHours(refreshIntervalHours)}h",
                    color = spotifyGreen,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // A small line of subtext between the title row and the slider. It describes caching
            // done elsewhere and changes nothing on this screen.
            Text(
                text = "Caches suggestions to disk so Home loads in 0ms without re-fetching",
                color = spotifySubtextGray,
                style = MaterialTheme.typography.bodySmall
            )
            // A Float such as 6.9999995 that reaches onRefreshIntervalChanged is rounded to 7 and
            // saved. The thumb and the label then show 7 once refreshIntervalHours reports it,
            // because both read that state and not the raw slider position.
            Spacer(modifier = Modifier.height(8.dp))
            // Range 1..24 with 22 steps gives 24 stops (22 inner plus both ends), one hour apart,
            // so the thumb snaps to whole hours such as 1, 2 … 24. The handler still receives a
            // Float.
            Slider(
                value = readRefreshIntervalHours(refreshIntervalHours).toFloat(),
                onValueChange = { hours -> onRefreshIntervalChanged(context, hours) },
                valueRange = 1f..24f,
                steps = 22,
                colors = SliderDefaults.colors(
                    thumbColor = spotifyGreen,
                    activeTrackColor = spotifyGreen
                )
            )
        }

        // ── Erase suggestions (only shown when Enhance Playlists is enabled) ──
        AnimatedVisibility(
            visible = readEnhancePlaylistsEnabled(enhancePlaylistsEnabled),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // The button is drawn in the scope of this inner AnimatedVisibility, not the scope
            // this function extends, so the erase content animates with this block.
            EraseSuggestionsButton(isEraseSuggestionsDialogVisible)
        }
    }
}
