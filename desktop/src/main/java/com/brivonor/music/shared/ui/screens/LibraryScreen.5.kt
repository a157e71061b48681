/*
 * Private helpers for the library screen that work on MutableState holders passed in by the
 * caller: click handlers for the create-options dialog, a search field, a chip row and the list
 * builder. Each click handler changes dialog flags through the set helpers in a fixed order,
 * closing the choice dialog first. The LazyListScope builders only add items, so they must run
 * inside a lazy list content block. libraryListContent picks its rows from currentChip each time
 * the list content is rebuilt.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Track
import com.brivonor.music.shared.ui.ManagedActivityResultLauncher
import com.brivonor.music.shared.ui.theme.SpotifyCardGray
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifyWhite

private fun audioPickerChoiceClicked(
    audioPickerLauncher: ManagedActivityResultLauncher<String, *>,
    isPlusChoiceDialogVisible: MutableState<Boolean>
) {
    setPlusChoiceDialogVisible(isPlusChoiceDialogVisible, false)
    audioPickerLauncher.launch("audio/*")
}

private fun createPlaylistChoiceClicked(
    isPlusChoiceDialogVisible: MutableState<Boolean>,
    isCreatePlaylistDialogVisible: MutableState<Boolean>
) {
    // The choice dialog is hidden before the create dialog is shown, so only one of them is
    // visible at a time.
    setPlusChoiceDialogVisible(isPlusChoiceDialogVisible, false)
    setCreatePlaylistDialogVisible(isCreatePlaylistDialogVisible, true)
}

/**
 * Uses the same order as the playlist choice: the choice dialog closes before the artist dialog
 * opens.
 */
private fun createArtistChoiceClicked(
    isPlusChoiceDialogVisible: MutableState<Boolean>,
    isCreateArtistDialogVisible: MutableState<Boolean>
) {
    setPlusChoiceDialogVisible(isPlusChoiceDialogVisible, false)
    setCreateArtistDialogVisible(isCreateArtistDialogVisible, true)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside AnimatedVisibility
 * content. The focusRequester modifier attaches the caller's requester, so requesting focus on it
 * targets this field.
 */
@Composable
private fun AnimatedVisibilityScope.librarySearchField(
    focusRequester: FocusRequester,
    libraryQuery: MutableState<String>
) {
    // The field reads from and writes straight to libraryQuery, so the state holds every
    // keystroke.
    OutlinedTextField(
        value = libraryQueryValue(libraryQuery),
        onValueChange = { setLibraryQuery(libraryQuery, it) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .focusRequester(focusRequester),
        placeholder = { Text("Search") },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null
            )
        },
        singleLine = true,
        // The clear button only shows while there is a query
        trailingIcon = {
            if (libraryQueryValue(libraryQuery).isNotEmpty()) {
                // Clearing goes through the same setter as typing, so the field and the shared
                // query state stay in step.
                IconButton(onClick = { setLibraryQuery(libraryQuery, "") }) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Clear search"
                    )
                }
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = SpotifyWhite,
            unfocusedTextColor = SpotifyWhite,
            focusedContainerColor = SpotifyCardGray,
            unfocusedContainerColor = SpotifyCardGray,
            focusedBorderColor = SpotifyGreen,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

/**
 * Each chipItem receives the whole list and its own index, and looks up its label from those.
 */
private fun LazyListScope.chipRow(
    chips: List<String>,
    currentChip: MutableState<String>,
    onChipSelected: (String) -> Unit
) {
    // Chip items have no keys, so Compose tracks them by position, and reordering chips moves any
    // per-item state with the index.
    items(chips.size) { index ->
        chipItem(
            chips = chips,
            currentChip = currentChip,
            onChipSelected = onChipSelected,
            index = index
        )
    }
}

/**
 * Builds the list for the selected chip: Liked Songs plus playlists, or artists.
 */
private fun LazyListScope.libraryListContent(
    filteredPlaylists: List<Playlist>,
    filteredArtists: List<Artist>,
    currentChip: MutableState<String>,
    likedSongs: List<Track>,
    onPlaylistSelect: (Playlist) -> Unit,
    editingPlaylist: MutableState<Playlist?>
) {
    // Any chip value other than exactly "Playlists" falls through to the artist list.
    if (currentChipValue(currentChip) == "Playlists") {
        // Liked Songs is always listed first, ahead of the user's playlists
        item(key = "liked_songs") {
            // Liked Songs is wrapped as a Playlist so it opens through the same onPlaylistSelect
            // path as real playlists. It is rebuilt from likedSongs each time this item
            // recomposes.
            val likedPlaylist = Playlist(
                id = "liked_songs",
                name = "Liked Songs",
                description = "Your favorite tracks",
                coverUrl = "",
                tracks = likedSongs,
                creatorName = "You"
            )
            // clickable comes after clip, so the touch ripple follows the rounded 8 dp corners.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onLikedSongsClick(onPlaylistSelect, likedPlaylist) },
                color = androidx.compose.ui.graphics.Color.Transparent
            ) {
                // The card content receives both the wrapped playlist and the raw likedSongs list.
                likedSongsCardContent(likedPlaylist, likedSongs)
            }
        }

        // Keys must stay unique across the whole list, including the fixed "liked_songs" key
        // above, because Compose throws at runtime on a duplicate lazy item key.
        items(filteredPlaylists.size, key = { playlistKey(filteredPlaylists[it]) }) { index ->
            playlistItem(
                filteredPlaylists = filteredPlaylists,
                onPlaylistSelect = onPlaylistSelect,
                editingPlaylist = editingPlaylist,
                index = index
            )
        }
    } else {
        // Artist rows also get onPlaylistSelect, since there is no separate artist callback.
        items(filteredArtists.size, key = { artistKey(filteredArtists[it]) }) { index ->
            artistItem(
                filteredArtists = filteredArtists,
                onPlaylistSelect = onPlaylistSelect,
                index = index
            )
        }
    }
}
