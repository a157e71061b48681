/*
 * Shows a dialog for one song where the user can like or unlike it, tick or untick the playlists
 * that hold it, and type a name for a new playlist. Playlist and song data are collected from the
 * repository's `customPlaylists` and `songs` streams, so any change there recomposes the dialog.
 * Each tap on the liked row or a playlist row calls the repository at once and also updates local
 * state for instant feedback. That local state is reset whenever the repository-derived values it
 * is keyed on change. Save only adds work when a new name was typed; Cancel and outside taps just
 * close the dialog, leaving earlier taps in effect.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * The caller controls visibility: `onDismiss` is called on Save, on Cancel and on a dismiss
 * request, and the caller is expected to stop composing the dialog then.
 */
@Composable
fun AddToPlaylistDialog(
    song: Song,
    onDismiss: () -> Unit
) {
    // Collecting both streams here means every repository emission recomposes the whole dialog,
    // which is what refreshes the song counts and selection below.
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    val songsList by MusicRepository.songs.collectAsState()
    
    // Get live song object to reflect latest state
    val currentSong = songsList.find { it.id == song.id } ?: song
    // Read from the live copy, so when the repository reports a new liked state, `isLiked` changes
    // and the keyed `isLikedLocal` state below is rebuilt from it. If the song is missing from the
    // list, the passed-in `song` is used, and its `isLiked` never changes.
    val isLiked = currentSong.isLiked

    // Playlists the song can be added to, excluding the local and liked-songs system lists
    val targetablePlaylists =
        (customPlaylists + MusicRepository.featuredPlaylists).filter { it.id != "pl_local" && it.id != "liked_songs" }

    // State to track the local toggled state of "Liked Songs" for instant feedback
    var isLikedLocal by remember(currentSong.id, isLiked) { mutableStateOf(isLiked) }

    // Retrieve the playlist IDs where this song currently resides
    val initialSelectedIds = remember(currentSong.id, customPlaylists, isLiked) {
        // A playlist counts as selected when any of its songs has the same id. For example, if the
        // song sits in playlists A and B, the result is {A.id, B.id}. Because `customPlaylists` is
        // a key, an update from the repository after an add or remove recomputes this set.
        targetablePlaylists.filter { pl -> pl.songs.any { it.id == currentSong.id } }
            .map { it.id }.toSet()
    }

    // Keyed on the derived set, so local edits are thrown away and replaced whenever the
    // repository-based set changes. Between a click and the repository's next emission, this local
    // set is what keeps the checkboxes in step with the taps.
    var selectedIds by remember(initialSelectedIds) { mutableStateOf(initialSelectedIds) }
    // Controls the inline name field further down, not a separate dialog.
    var showCreateDialog by remember { mutableStateOf(false) }
    // Has no keys, so the typed text survives recompositions for as long as the dialog stays in
    // composition.
    var newPlaylistTitle by remember { mutableStateOf("") }

    // `onDismissRequest` goes straight to `onDismiss`, so a back press or outside tap behaves like
    // Cancel and creates no new playlist.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Add to Playlist",
                style = MaterialTheme.typography.titleLarge,
                color = spotifyWhite
            )
        },
        text = {
            Column {
                Text(
                    text = currentSong.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = spotifySubtextGray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(16.dp))
                
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // The local flag flips first so the heart changes at once. The
                            // repository call that follows later changes `isLiked`, and that
                            // rebuilds `isLikedLocal` from the repository's value.
                            isLikedLocal = !isLikedLocal
                            MusicRepository.toggleLikeSong(currentSong.id)
                        },
                    color = spotifyCardGray
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Grows the heart from 1.0 to 1.2 when liked. A damping ratio of 0.5 lets
                        // the spring overshoot briefly before it settles.
                        val scale by animateFloatAsState(
                            targetValue = if (isLikedLocal) 1.2f else 1.0f,
                            animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                            label = "HeartScale"
                        )
                        Icon(
                            imageVector = Icons.Filled.Favorite,
                            contentDescription = "Liked Songs",
                            modifier = Modifier
                                .size(24.dp)
                                .scale(scale),
                            tint = if (isLikedLocal) spotifyGreen else spotifySubtextGray
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Liked Songs",
                                style = MaterialTheme.typography.bodyLarge,
                                color = spotifyWhite
                            )
                            Text(
                                text = if (isLikedLocal) "Saved in your Liked Songs" else "Tap to save in Liked Songs",
                                style = MaterialTheme.typography.bodySmall,
                                color = spotifySubtextGray
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                
                // Playlist selection list
                LazyColumn(
                    modifier = Modifier.height(220.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(targetablePlaylists) { pl ->
                        val isSelected = pl.id in selectedIds
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // Builds a new set instead of changing the held one, so
                                    // writing it back to `selectedIds` stores a different value
                                    // and triggers recomposition. For example, {A} plus B gives
                                    // the new set {A, B}.
                                    val newSet = selectedIds.toMutableSet()
                                    if (isSelected) {
                                        newSet.remove(pl.id)
                                        // Removal passes only the song id, while adding passes the
                                        // whole `Song` object.
                                        MusicRepository.removeSongFromPlaylist(pl.id, currentSong.id)
                                    } else {
                                        newSet.add(pl.id)
                                        MusicRepository.addSongToPlaylist(pl.id, currentSong)
                                    }
                                    selectedIds = newSet
                                },
                            color = spotifyCardGray
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                PlaylistCoverArt(pl, Modifier.size(40.dp))
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = pl.title,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = spotifyWhite,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The count is read from the playlist's `songs` list at
                                    // composition time, so it only changes after the repository's
                                    // data changes.
                                    Text(
                                        text = "${pl.songs.size} Songs",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = spotifySubtextGray
                                    )
                                }
                                // Repeats the row's click logic and ignores the Boolean passed to
                                // `onCheckedChange`. The toggle direction comes only from the
                                // captured `isSelected`.
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = {
                                        val newSet = selectedIds.toMutableSet()
                                        if (isSelected) {
                                            newSet.remove(pl.id)
                                            MusicRepository.removeSongFromPlaylist(pl.id, currentSong.id)
                                        } else {
                                            newSet.add(pl.id)
                                            MusicRepository.addSongToPlaylist(pl.id, currentSong)
                                        }
                                        selectedIds = newSet
                                    },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = spotifyGreen,
                                        checkmarkColor = androidx.compose.ui.graphics.Color.Black
                                    )
                                )
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(12.dp))
                
                // Once shown, the field stays until the dialog leaves composition, because nothing
                // sets `showCreateDialog` back to false.
                if (showCreateDialog) {
                    OutlinedTextField(
                        value = newPlaylistTitle,
                        onValueChange = { newPlaylistTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Enter playlist name", color = spotifySubtextGray) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = spotifyWhite,
                            unfocusedTextColor = spotifyWhite,
                            focusedBorderColor = spotifyGreen,
                            unfocusedBorderColor = spotifySubtextGray
                        )
                    )
                } else {
                    // The click only reveals the name field. No playlist is created until Save is
                    // pressed with a non-blank name.
                    TextButton(
                        onClick = { showCreateDialog = true },
                        modifier = Modifier.align(Alignment.Start)
                    ) {
                        Text("+ Create New Playlist", color = spotifyGreen)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (showCreateDialog && newPlaylistTitle.isNotBlank()) {
                        // This runs only when the name field is showing and holds a non-blank
                        // value. The name is trimmed before use, so "  Road Trip " is saved as
                        // "Road Trip". A blank name just closes the dialog. The new playlist gets
                        // no cover and then the current song.
                        val newPl = MusicRepository.createPlaylist(title = newPlaylistTitle.trim())
                        // Uses the id of the playlist that `createPlaylist` returned, so the song
                        // goes into the playlist that was just made.
                        MusicRepository.addSongToPlaylist(newPl.id, currentSong)
                    }
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
            ) {
                // Save always closes the dialog. The liked and playlist toggles were already sent
                // to the repository when they were tapped, so Save does not apply them again.
                Text("Save", color = androidx.compose.ui.graphics.Color.Black)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only closes the dialog. It does not undo likes or playlist changes made
                // earlier, because those reached the repository at tap time.
                Text("Cancel", color = spotifyWhite)
            }
        },
        containerColor = spotifyDarkGray
    )
}
