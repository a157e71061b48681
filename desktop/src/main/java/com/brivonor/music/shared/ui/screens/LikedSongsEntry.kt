/*
 * Builds the liked-songs row: a composable places cover art beside a bold title and a song-count
 * subtitle, and a helper turns the playlist-selection callback into a no-argument click action
 * that opens the liked playlist. Two lambdas map playlists and artists to their id.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.ui.components.PlaylistCoverArt
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

// Click handler of the liked-songs entry: opens the liked playlist
private fun likedSongsClick(onPlaylistSelect: (Playlist) -> Unit, likedPlaylist: Playlist): () -> Unit =
    { onPlaylistSelect(likedPlaylist) }

// Content of the liked-songs entry: cover art, title and song count
@Composable
private fun LikedSongsEntryContent(likedPlaylist: Playlist, likedSongs: List<*>) {
    // The 12dp padding surrounds the whole row, and vertical centering lines the 56dp cover up
    // with the two-line text block.
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlaylistCoverArt(
            likedPlaylist,
            Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp)),
            28.dp
        )
        Spacer(modifier = Modifier.width(16.dp))
        // Weight 1f gives the text column all the width left after the 56dp cover and the 16dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Liked Songs",
                color = spotifyWhite,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Only the list's size is read, so its element type does not matter; with 3 entries
            // this shows "Playlist • 3 songs".
            Text(
                text = "Playlist \u2022 ${likedSongs.size} songs",
                color = spotifySubtextGray,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

// Item keys for the playlist and artist lazy lists
private val playlistItemKey: (Playlist) -> Any = { it.id }

/**
 * Lazy lists need unique keys, so two artists sharing an id would make the list fail.
 */
private val artistItemKey: (Artist) -> Any = { it.id }
