/*
 * Draws one song row as a reusable composable lambda: a selection check icon, the cover art, then
 * the title and artist text. The caller supplies the selection flag and the icon scale. The scale
 * is passed as a State and read while composing, so when it changes only this row recomposes.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.data.model.Song
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

/**
 * isSelected and song are fixed for each instance, so a different selection or song needs a new
 * instance; checkScale can change without one because its value is read on every composition.
 */
internal class SongRowContent(
    private val isSelected: Boolean,
    private val song: Song,
    private val checkScale: State<Float>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The outer row has only one child, and that child takes weight 1f, so SpaceBetween has no
        // spare space to distribute.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon shape, content description and tint all switch on isSelected together.
                // checkScale.value is read here, so a change to the scale recomposes this row; a
                // value of 1f draws the icon at its full 24dp.
                Icon(
                    imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    contentDescription = if (isSelected) "Selected" else "Unselected",
                    modifier = Modifier
                        .size(24.dp)
                        .scale(checkScale.value),
                    tint = if (isSelected) SpotifyGreen else SpotifySubtextGray
                )

                // A fixed 10dp gap appears on each side of the cover art.
                Spacer(modifier = Modifier.width(10.dp))

                // Coil loads coverArtUrl asynchronously. Crop fills the whole 38dp square, and the
                // clip comes after size so it rounds that square's corners.
                AsyncImage(
                    model = song.coverArtUrl,
                    contentDescription = song.title,
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )

                Spacer(modifier = Modifier.width(10.dp))

                // The text column takes the width left after the icon, the gaps and the image, so
                // long text is cut short inside that space.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title stays on one line and ends with an ellipsis when it is too long.
                    Text(
                        text = song.title,
                        color = SpotifyWhite,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The artist uses the same one-line ellipsis rule, with a muted color and a
                    // smaller style.
                    Text(
                        text = song.artist,
                        color = SpotifySubtextGray,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
