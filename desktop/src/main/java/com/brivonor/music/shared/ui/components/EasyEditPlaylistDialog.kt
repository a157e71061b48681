/*
 * Shows a dialog that lists a playlist's songs with tick boxes and removes the ticked ones on
 * confirm. The list is read from the repository's custom playlists on each recomposition. When no
 * custom playlist has the passed playlist's id, the passed playlist is used instead. The ticked
 * ids live in a set kept only for the dialog's lifetime.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Quick edit of a playlist's songs: tick songs, then Remove takes them out of the playlist.
 */
@Composable
fun EasyEditPlaylistDialog(
    playlist: Playlist,
    onDismiss: () -> Unit
) {
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    // The live copy, so the list follows the repository while the dialog is open.
    val songs = (customPlaylists.find { it.id == playlist.id } ?: playlist).songs
    // This holds a read-only Set, so a change must assign a new set to value for the Remove button
    // and the rows to recompose.
    val selectedSongIds = remember { mutableStateOf(setOf<String>()) }

    // Remove calls removeSongFromPlaylist once per ticked id and then closes. It is disabled while
    // nothing is ticked, and its label shows the count, such as Remove (3).
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    selectedSongIds.value.forEach { MusicRepository.removeSongFromPlaylist(playlist.id, it) }
                    onDismiss()
                },
                enabled = selectedSongIds.value.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
            ) {
                Text("Remove (${selectedSongIds.value.size})", color = spotifyBlack, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = spotifyWhite) }
        },
        title = { Text("Easy Edit", fontWeight = FontWeight.ExtraBold) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // Song ids serve as LazyColumn keys, so they must be unique within the playlist.
                // The keys also keep each row's scale animation attached to the right song when
                // the list changes.
                items(songs, key = { it.id }) { song ->
                    val isSelected = song.id in selectedSongIds.value
                    // The tick grows to 1.15x when selected. The State object itself is passed on,
                    // not its current value.
                    val checkScale = animateFloatAsState(if (isSelected) 1.15f else 1f, label = "CheckScale")
                    Box(modifier = Modifier.clickable(onClick = SongSelectionToggle(isSelected, song, selectedSongIds))) {
                        SongRowContent(isSelected, song, checkScale)()
                    }
                }
            }
        },
        containerColor = spotifyDarkGray
    )
}
