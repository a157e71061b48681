/*
 * Lays out one library row for an artist: a 56dp cover art built from the artist's name and image
 * URL on the left, then a column stacking the artist name above a subtitle that counts the
 * artist's songs. Each text line is capped at one line with an ellipsis, so long names or counts
 * cannot make the row taller.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.data.model.Artist
import com.brivonor.music.ui.components.ArtistCoverArt
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

@Composable
internal fun LibraryArtistRowContent(artist: Artist) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        ArtistCoverArt(
            artist.name,
            artist.imageUrl,
            modifier = Modifier.size(56.dp),
            textSize = 24.sp
        )
        // A fixed 16dp gap separates the cover art from the text column.
        Spacer(modifier = Modifier.width(16.dp))
        Column {
            Text(
                text = artist.name,
                style = MaterialTheme.typography.titleLarge,
                color = SpotifyWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The count is artist.songs.size, so three songs gives "Artist • 3 song(s)"; the label
            // keeps "song(s)" for every count, including 0 and 1.
            Text(
                text = "Artist • ${artist.songs.size} song(s)",
                style = MaterialTheme.typography.bodyMedium,
                color = SpotifySubtextGray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
