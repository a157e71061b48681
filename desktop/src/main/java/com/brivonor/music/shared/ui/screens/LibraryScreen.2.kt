/*
 * Holds the library screen's local state and dialogs. It subscribes to the repository's song,
 * playlist and artist flows, keeps the selected chip, the search state and the dialog flags, and
 * shows the create-playlist, create-artist and edit-playlist dialogs. Each dialog appears through
 * a plain if check on its flag, so setting the flag to false removes it on the next recomposition.
 * The create-options dialog leads to the other two by clearing its own flag and setting theirs.
 * Playlist creation and edits go straight to MusicRepository, and the icon rotations animate from
 * the same flags that show search and the dialogs.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import com.brivonor.music.shared.data.model.Album
import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Most callbacks default to doing nothing, so callers pass only the ones they handle.
 * onChipSelected is called when creating an artist switches the chip to Artists.
 */
@Composable
fun LibraryScreen(
    onSongClick: (Song) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onArtistClick: (Artist) -> Unit,
    onPlaylistClick: (Playlist) -> Unit,
    onLikedSongsClick: () -> Unit,
    onNewReleaseClick: () -> Unit,
    onReleaseRadarClick: () -> Unit,
    onDiscoverWeeklyClick: () -> Unit,
    onListenAgainClick: () -> Unit = {},
    onYouNeverListenedToClick: () -> Unit = {},
    onInsightsClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    onHomeClick: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    onLibraryClick: () -> Unit = {},
    onCommunityClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    canGoBack: Boolean = true,
    selectedChip: String = "Playlists",
    onChipSelected: (String) -> Unit = {}
) {
    // Saving with LazyListState.Saver keeps each list's scroll position across configuration
    // changes and process recreation. Separate states let the playlists and artists lists keep
    // their positions independently.
    val playlistsListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState(0, 0) }
    // Starts at the first item with no scroll offset when nothing was saved.
    val artistsListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState(0, 0) }

    // Without an initial value, collectAsState needs a StateFlow. Each list therefore starts from
    // the flow's current value and recomposes the screen on every new emission.
    val songs by MusicRepository.songs.collectAsState()
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    val artists by MusicRepository.artists.collectAsState()

    // selectedChip only seeds this value. Later changes to the parameter do not reset it, and the
    // saved chip survives recreation.
    var currentChip by rememberSaveable { mutableStateOf(selectedChip) }
    // Unlike the chip, the search, dialog and draft state below use plain remember, so they reset
    // on configuration change.
    var isSearchActive by remember { mutableStateOf(false) }
    // The query is only cleared when search is toggled off, not when the screen recomposes.
    var libraryQuery by remember { mutableStateOf("") }
    var isPlusChoiceDialogVisible by remember { mutableStateOf(false) }
    var isCreatePlaylistDialogVisible by remember { mutableStateOf(false) }
    var isCreateArtistDialogVisible by remember { mutableStateOf(false) }
    var newPlaylistTitle by remember { mutableStateOf("") }
    var editingPlaylist by remember { mutableStateOf<Playlist?>(null) }

    // Turns the search icon half a turn over 600 ms while search is open, and back when it closes.
    val searchIconRotation by animateFloatAsState(targetValue = if (isSearchActive) 180f else 0f, animationSpec = tween(600, easing = FastOutSlowInEasing))
    // Tilts the plus icon 45 degrees while the create-options dialog is open.
    val plusIconRotation by animateFloatAsState(targetValue = if (isPlusChoiceDialogVisible) 45f else 0f, animationSpec = tween(500, easing = FastOutSlowInEasing))

    val libraryGalleryLauncher = { uris: Any? -> }

    // Each option hides the choice dialog before showing the next one, so only one dialog is
    // visible at a time.
    if (isPlusChoiceDialogVisible) LibraryCreateOptionsDialog(onCreateClick = { isPlusChoiceDialogVisible = false; isCreatePlaylistDialogVisible = true }, onArtistClick = { isPlusChoiceDialogVisible = false; isCreateArtistDialogVisible = true }, onDismiss = { isPlusChoiceDialogVisible = false })

    // Pressing Create with an empty or all-space title does nothing and leaves the dialog open.
    if (isCreatePlaylistDialogVisible) AlertDialog(
        onDismissRequest = { isCreatePlaylistDialogVisible = false },
        confirmButton = {
            Button(
                onClick = {
                    if (newPlaylistTitle.isNotBlank()) {
                        // The title is stored trimmed, so "  Mix " becomes "Mix".
                        MusicRepository.createPlaylist(newPlaylistTitle.trim())
                        // The draft is cleared only after a successful create. Cancel or dismiss
                        // keep the typed text for the next opening.
                        newPlaylistTitle = ""; isCreatePlaylistDialogVisible = false
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
            ) { Text("Create", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = { isCreatePlaylistDialogVisible = false }) { Text("Cancel", color = spotifySubtextGray, fontWeight = FontWeight.Bold) }
        },
        title = { Text("New playlist", color = spotifyWhite, fontWeight = FontWeight.Bold) },
        text = {
            OutlinedTextField(
                value = newPlaylistTitle,
                onValueChange = { newPlaylistTitle = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Playlist name", color = spotifySubtextGray) },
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
        }
    )

    // On success, the chip switches to Artists both locally and through onChipSelected, so the
    // caller's selection stays in step. The created name is not used.
    if (isCreateArtistDialogVisible) CelestsCreateArtistSheet(
        onArtistCreated = { createdName ->
            currentChip = "Artists"
            isCreateArtistDialogVisible = false
            onChipSelected("Artists")
        },
        onDismiss = { isCreateArtistDialogVisible = false }
    )

    // The edit dialog shows whenever a playlist is selected for editing. Setting it back to null
    // closes it.
    editingPlaylist?.let { targetPlaylist -> CelestsEditLibraryRowDialog(
        initialTitle = targetPlaylist.title,
        initialDescription = targetPlaylist.description.orEmpty(),
        initialCover = targetPlaylist.coverData,
        onDismiss = { editingPlaylist = null },
        onConfirm = { newTitle, newDesc, newCover ->
            MusicRepository.updatePlaylist(targetPlaylist.id, newTitle, newDesc, newCover)
            editingPlaylist = null
        },
        dialogTitle = "Edit playlist"
    ) }

    Column {
        Row {
            // A single button both opens and closes search.
            IconButton(onClick = {
                isSearchActive = !isSearchActive
                // Closing the search clears the query.
                if (!isSearchActive) libraryQuery = ""
            }) {
                // searchIconRotation is animated from isSearchActive, so the icon turns as search
                // opens and closes.
                Icon(Icons.Default.Search, contentDescription = null, tint = spotifyWhite, modifier = Modifier.rotate(searchIconRotation))
            }
        }
    }

}
