/*
 * Shows a modal dialog for putting one song into Liked Songs and any number of playlists, or
 * creating a playlist on the spot. It reads the song list and the custom playlists from
 * MusicRepository state flows, so the dialog recomposes whenever the repository changes. Checkbox
 * choices live only in local Compose state until Done. Done then writes the selected playlist set
 * and, if it changed, the liked flag back to the repository. Creating a playlist is the exception:
 * it writes to the repository at once and also marks the new playlist as selected.
 */
package com.brivonor.music.ui.components

import android.widget.Toast
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * song is the song the dialog was opened for; it is used to find the fresh repository copy by id
 * and as a fallback. onDismiss is called by Cancel, by Done after its writes, and by dismiss
 * requests such as a tap outside. Cancel and dismiss requests write nothing themselves, so only
 * Done and Create change the repository.
 */
@Composable
fun AddToPlaylistDialog(
    song: Song,
    onDismiss: () -> Unit
) {
    // Captured during composition because the Toast calls run inside click lambdas, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // collectAsState with no initial value works on a StateFlow, so both lists start from the
    // flow's current value and each emission recomposes the dialog.
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    val allSongs by MusicRepository.songs.collectAsState()
    
    // Looks up the repository copy by id so the like flag reflects changes made while the dialog
    // is open; if the id is not in the song list, the passed-in song is used as is.
    val activeSong = allSongs.find { it.id == song.id } ?: song
    // Snapshot of the stored like flag for this composition; it keys targetLiked below, so an
    // outside change to the like resets the local toggle to match.
    val isLiked = activeSong.isLiked

    // Target playlists are Custom User Playlists + System Playlists, excluding the Local Library and Liked Songs
    val targetPlaylists = (customPlaylists + MusicRepository.getFeaturedPlaylists())
        .filter { it.id != "pl_local" && it.id != "liked_songs" }

    // Liked toggle state which updates immediately upon selection
    var targetLiked by remember(activeSong.id, isLiked) { mutableStateOf(isLiked) }

    // Initial selection state of playlists containing this song
    val initialSelections = remember(activeSong.id, customPlaylists, isLiked) {
        // Membership is matched by song id, not object equality. The keys are the song id,
        // customPlaylists and isLiked, not featuredPlaylists. Any change to customPlaylists
        // recomputes this set, but selectedPlaylistIds is only reset when the song id changes.
        targetPlaylists.filter { pl ->
            pl.songs.any { it.id == activeSong.id }
        }.map { it.id }.toSet()
    }

    // Selection state of playlists to add this song to
    var selectedPlaylistIds by remember(activeSong.id) { mutableStateOf(initialSelections) }

    // State to show/hide text input string for creating new playlist on the fly
    var isCreatingNew by remember { mutableStateOf(false) }
    // Holds the raw text as typed; trimming happens only when Create is pressed.
    var newPlaylistTitle by remember { mutableStateOf("") }

    // confirmButton holds both Cancel and Done in one Row, so no dismissButton slot is used. A tap
    // outside or a back press goes to onDismiss, which drops unsaved checkbox changes because they
    // exist only in local state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Closes without writing, so list selections are lost; a playlist already made
                // with Create stays in the repository.
                TextButton(onClick = onDismiss) {
                    Text(text = "Cancel", color = spotifySubtextGray)
                }
                // Sends the whole selected id set in one call, including playlists that already
                // held the song when the dialog opened; what happens to playlists the user
                // unchecked is decided inside addSongToMultiplePlaylists, not here.
                Button(
                    onClick = {
                        // Add song to selected playlists and handled liked state
                        com.brivonor.music.data.repository.MusicRepository.addSongToMultiplePlaylists(selectedPlaylistIds, activeSong)
                        
                        // Update liked state if needed
                        if (activeSong.isLiked != targetLiked) {
                            // toggleLikeSong flips the stored flag, so it is called only when the
                            // wanted state differs. Example: stored true and targetLiked true
                            // means no call; stored true and targetLiked false means one call,
                            // leaving the song unliked. Calling it unconditionally would invert a
                            // like the user did not change.
                            com.brivonor.music.data.repository.MusicRepository.toggleLikeSong(activeSong.id)
                        }

                        Toast.makeText(
                            context, 
                            "Playlists updated for '${activeSong.title}'", 
                            Toast.LENGTH_SHORT
                        ).show()
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
                ) {
                    Text(text = "Done", color = spotifyWhite)
                }
            }
        },

        title = {
            Text(text = "Add to Playlist", color = spotifyWhite)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Shows which song the dialog acts on, cut to one line with an ellipsis for long
                // titles.
                Text(
                    text = activeSong.title,
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(16.dp))

                // The create form and the playlist list are exclusive: while isCreatingNew is
                // true, the list is not shown at all, Liked Songs row included.
                if (isCreatingNew) {
                    // singleLine keeps the name on one line, so the typed title cannot contain
                    // line breaks.
                    OutlinedTextField(
                        value = newPlaylistTitle,
                        onValueChange = { newPlaylistTitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(text = "Playlist name") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = spotifyWhite,
                            unfocusedTextColor = spotifyWhite,
                            focusedContainerColor = spotifyCardGray,
                            unfocusedContainerColor = spotifyCardGray,
                            focusedBorderColor = spotifyGreen,
                            unfocusedBorderColor = spotifySubtextGray
                        )
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Blank or whitespace-only input does nothing and leaves the form open;
                    // otherwise the title is trimmed first, e.g. '  Road Trip ' becomes 'Road
                    // Trip'.
                    Button(
                        onClick = {
                            if (newPlaylistTitle.isNotBlank()) {
                                // createPlaylist returns the new playlist, whose id is used both
                                // for the selection and for the immediate add below.
                                val createdPl = com.brivonor.music.data.repository.MusicRepository.createPlaylist(newPlaylistTitle.trim())
                                // Mark created playlist to be checked automatically
                                selectedPlaylistIds = selectedPlaylistIds + createdPl.id
                                // Add song immediately
                                com.brivonor.music.data.repository.MusicRepository.addSongToPlaylist(createdPl.id, activeSong)
                                
                                // Uses the title the repository returned, not the typed text.
                                Toast.makeText(
                                    context,
                                    "Created and added to '${createdPl.title}'",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Back to list mode; the new playlist appears there once
                                // customPlaylists emits it, already checked because its id was
                                // added to selectedPlaylistIds.
                                isCreatingNew = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
                    ) {
                        Text(text = "Create", color = spotifyWhite)
                    }
                } else {
                    // clip comes before clickable so the press ripple stays inside the rounded
                    // corners; a tap swaps the list for the create form.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { isCreatingNew = true },
                        color = spotifyCardGray
                    ) {
                        Text(
                            text = "New Playlist",
                            modifier = Modifier.padding(12.dp),
                            color = spotifyWhite,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    // The Liked Songs row is the first lazy item, so it scrolls with the playlists
                    // rather than staying pinned at the top.
                    LazyColumn(
                        modifier = Modifier.height(230.dp), // Fixed height, scrolls when the list is longer
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // 1. Show the beautiful Liked Songs row which can be toggled
                        item(key = "liked_songs_row") {
                            // Springs the check icon to 1.15x when liked and back to 1.0x when
                            // not; medium-bouncy damping with low stiffness lets it overshoot
                            // briefly before settling.
                            val animatedScale by animateFloatAsState(
                                targetValue = if (targetLiked) 1.15f else 1.0f,
                                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                                label = "LikedCheckScale"
                            )

                            // The whole row is the tap target; when liked, it gets a green tint at
                            // 12% alpha instead of the card gray.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Changes only local state; the repository like flag is
                                        // written when Done is pressed.
                                        targetLiked = !targetLiked
                                    },
                                color = if (targetLiked) spotifyGreen.copy(alpha = 0.12f) else spotifyCardGray
                            ) {
                                // SpaceBetween pins the check icon to the right edge of the row.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // weight(1f) gives this group all the width the icon leaves,
                                    // so a long label ellipsizes instead of pushing the icon out.
                                    Row(
                                        modifier = Modifier.weight(1f),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        // A 40dp tile filled with a fixed two-color linear
                                        // gradient behind a centered heart icon; only this row has
                                        // artwork.
                                        Box(
                                            modifier = Modifier
                                                .size(40.dp)
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(
                                                    Brush.linearGradient(
                                                        listOf(Color(0xFF450AF5), Color(0xFFC4EFD9))
                                                    )
                                                ),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Icon(
                                                imageVector = Icons.Filled.Favorite,
                                                contentDescription = "Liked Songs",
                                                modifier = Modifier.size(20.dp),
                                                tint = spotifyWhite
                                            )
                                        }
                                        Spacer(modifier = Modifier.width(12.dp))
                                        Text(
                                            text = "Liked Songs",
                                            color = spotifyWhite,
                                            style = MaterialTheme.typography.bodyLarge,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                    
                                    // Icon shape, tint and content description all follow
                                    // targetLiked, so screen readers hear the same state that is
                                    // drawn.
                                    Icon(
                                        imageVector = if (targetLiked) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                                        contentDescription = if (targetLiked) "Liked" else "Unliked",
                                        modifier = Modifier
                                            .size(26.dp)
                                            .scale(animatedScale), // Smooth Spotify selection pop
                                        tint = if (targetLiked) spotifyGreen else spotifySubtextGray
                                    )
                                }
                            }
                        }

                        // 2. Show target playlists
                        items(targetPlaylists) { pl ->
                            val isSelected = selectedPlaylistIds.contains(pl.id)
                            // Each playlist row keeps its own animation state, driven by whether
                            // its id is in selectedPlaylistIds.
                            val checkScale by animateFloatAsState(
                                targetValue = if (isSelected) 1.15f else 1.0f,
                                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                                label = "PlaylistCheckScale"
                            )

                            // Same layout as the Liked Songs row, but the tint follows membership
                            // in selectedPlaylistIds.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // isSelected is read when the row is composed. Since the
                                        // set is immutable, each tap builds a new set and
                                        // reassigns the state, which recomposes the rows.
                                        if (isSelected) {
                                            selectedPlaylistIds = selectedPlaylistIds - pl.id
                                        } else {
                                            selectedPlaylistIds = selectedPlaylistIds + pl.id
                                        }
                                    },
                                color = if (isSelected) spotifyGreen.copy(alpha = 0.12f) else spotifyCardGray
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // Playlist rows show only the title, with no artwork;
                                    // weight(1f) keeps the icon visible for long titles.
                                    Text(
                                        text = pl.title,
                                        modifier = Modifier.weight(1f),
                                        color = spotifyWhite,
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )

                                    // Mirrors the Liked Songs indicator: a filled check when
                                    // selected, an empty circle otherwise.
                                    Icon(
                                        imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                                        contentDescription = if (isSelected) "Selected" else "Not selected",
                                        modifier = Modifier
                                            .size(26.dp)
                                            .scale(checkScale),
                                        tint = if (isSelected) spotifyGreen else spotifySubtextGray
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = spotifyDarkGray,
        icon = null
    )
}
