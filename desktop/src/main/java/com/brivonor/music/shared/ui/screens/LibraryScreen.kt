/*
 * Renders the music library: a header with search and add toggles, a slide-down add panel, a
 * slide-down search field, two chips, and one lazy list that shows either playlists (after a fixed
 * Liked Songs row) or artists. Songs, custom playlists and artists come from MusicRepository flows
 * collected as Compose state, so every emission recomposes the screen and recomputes the filtered
 * lists. One shared query string filters both lists. Local mutable states decide which dialog is
 * shown (create playlist, create artist, edit playlist) and which header panel is open. Selections
 * leave through onPlaylistSelect, with artists wrapped as Playlist values, and chip changes leave
 * through onChipSelected.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.rememberLauncherForActivityResult
import com.brivonor.music.shared.ui.components.ArtistCoverArt
import com.brivonor.music.shared.ui.components.ArtistCreationDialog
import com.brivonor.music.shared.ui.components.EditPlaylistDialog
import com.brivonor.music.shared.ui.components.HoverIconButton
import com.brivonor.music.shared.ui.components.PlaylistCoverArt
import com.brivonor.music.shared.ui.components.PlaylistItem
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Each default LazyListState is created with rememberSaveable and LazyListState.Saver, so the
 * playlists tab and the artists tab keep separate scroll positions across saved-state restoration
 * unless the caller passes its own states. selectedChip only seeds and later overrides the local
 * chip state.
 */
@Composable
fun LibraryScreen(
    onSongSelect: (Song, List<Song>) -> Unit,
    onPlaylistSelect: (Playlist) -> Unit,
    selectedChip: String = "Playlists",
    onChipSelected: (String) -> Unit = {},
    playlistsListState: LazyListState = rememberSaveable(
        saver = LazyListState.Saver,
    ) { LazyListState() },
    artistsListState: LazyListState = rememberSaveable(
        saver = LazyListState.Saver,
    ) { LazyListState() },
) {
    // collectAsState subscribes to the repository's song flow, and each new list recomposes this
    // screen.
    val songsState = MusicRepository.songs.collectAsState()
    val songs = songsState.value
    // Not remembered, so the filter runs again on every recomposition. It is only used for the
    // count shown under the Liked Songs row.
    val likedSongs = songs.filter { it.isLiked }

    // Observe custom playlists
    val customPlaylistsState = MusicRepository.customPlaylists.collectAsState()
    val customPlaylists = customPlaylistsState.value
    // getAllPlaylists takes no arguments, so the remember keys are what make it run again. Without
    // customPlaylists and songs as keys, the result would be computed once and never refreshed.
    val allPlaylists = remember(customPlaylists, songs) { MusicRepository.getAllPlaylists() }

    // Artists are collected here but only read later, where filteredArtists is derived from them.
    val artistsState = MusicRepository.artistsFlow.collectAsState()

    // The labels are also the state values. The when branches on the list and the selectedChip
    // default compare against these exact strings, so a rename must change all of them together.
    val chips = listOf("Playlists", "Artists")
    // Starts from selectedChip and survives restoration. Local chip clicks write it directly.
    val currentChip = rememberSaveable { mutableStateOf(selectedChip) }

    // Keyed on selectedChip, this copies every new value from the parent into the local chip. The
    // parent and local clicks can both set it, and the later write wins.
    LaunchedEffect(selectedChip) {
        currentChip.value = selectedChip
    }

    // Search state uses plain remember, so the open flag and the query reset when the screen's
    // state is restored.
    val isSearchActive = remember { mutableStateOf(false) }
    val libraryQuery = remember { mutableStateOf("") }
    // Attached to the search TextField, so the effect below can move focus into it.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Also runs once on first composition with false, which hides the keyboard then. The
    // controller can be null, hence the safe calls.
    LaunchedEffect(isSearchActive.value) {
        if (isSearchActive.value) {
            focusRequester.requestFocus()
            keyboardController?.show()
        } else {
            keyboardController?.hide()
        }
    }

    // Turns the search/close icon a half turn (0 to 180 degrees) on a bouncy, low-stiffness spring
    // whenever search toggles.
    val searchIconRotation by animateFloatAsState(
        targetValue = if (isSearchActive.value) 180f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "SearchIconRotation"
    )

    // Controls the add panel, not a real dialog.
    val isPlusChoiceDialogVisible = remember { mutableStateOf(false) }
    // A plus sign turned 135 degrees looks like an x, so the add icon doubles as a close mark
    // while the panel is open.
    val plusIconRotation by animateFloatAsState(
        targetValue = if (isPlusChoiceDialogVisible.value) 135f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "PlusIconRotation"
    )
    // Creating an artist uses its own dialog flag. The add panel is what is expected to set these
    // flags.
    val isCreatePlaylistDialogVisible = remember { mutableStateOf(false) }
    val isCreateArtistDialogVisible = remember { mutableStateOf(false) }
    // Cancel and outside-dismiss leave the typed title in place, so reopening shows it again. Only
    // a successful create clears it.
    val newPlaylistTitle = remember { mutableStateOf("") }

    // Edit Playlist Dialog state
    val editingPlaylist = remember { mutableStateOf<Playlist?>(null) }

    // On creation only the parent is told to switch to Artists. This screen's chip follows only if
    // the parent passes the value back as selectedChip. The flag is cleared only through
    // onDismiss.
    if (isCreateArtistDialogVisible.value) {
        ArtistCreationDialog(
            onDismiss = { isCreateArtistDialogVisible.value = false },
            onArtistCreated = { _ ->
                onChipSelected("Artists")
            },
        )
    }

    // Filter the lists based on the library query
    val query = libraryQuery.value
    // A blank query, including one made only of spaces, keeps every playlist. Otherwise a playlist
    // stays if its title or description contains the query in any case. For example, "rock" keeps
    // "Rock Classics" and also a playlist described as "Soft rock hits".
    val filteredPlaylists = remember(allPlaylists, query) {
        val filtered = if (query.isBlank()) {
            allPlaylists
        } else {
            allPlaylists.filter {
                it.title.contains(query, ignoreCase = true) ||
                        it.description.contains(query, ignoreCase = true)
            }
        }
        // The liked_songs entry is dropped because it has its own fixed row above. distinctBy
        // keeps the first playlist for each id, so [A(id=1), liked_songs, B(id=1)] becomes [A].
        filtered
            .filter { it.id != "liked_songs" }
            .distinctBy { it.id }
    }

    // Artists are filtered with the same shared query as playlists.
    val artists = artistsState.value
    // With a blank query, artists named "Unknown Artist" (in any case) are hidden. A non-blank
    // query searches every name, so typing "unknown" brings that entry back.
    val filteredArtists = remember(artists, query) {
        val filtered = if (query.isBlank()) {
            artists.filter { !it.name.equals("Unknown Artist", true) }
        } else {
            artists.filter {
                it.name.contains(query, ignoreCase = true)
            }
        }
        // Duplicate ids are removed, keeping the first, so the id keys in the artists list stay
        // unique.
        filtered.distinctBy { it.id }
    }

    // The dialog closes on save, and the title, description and cover it passes back are stored.
    editingPlaylist.value?.let { playlist ->
        EditPlaylistDialog(
            playlist = playlist,
            onDismiss = { editingPlaylist.value = null },
            onSave = { title, description, coverArtUrl ->
                MusicRepository.updatePlaylist(playlist.id, title, description, coverArtUrl)
                editingPlaylist.value = null
            },
        )
    }

    // A cancelled picker gives null and creates nothing. Every pick makes a new playlist with the
    // same fixed title, "New Playlist".
    val audioPickerLauncher =
        rememberLauncherForActivityResult(contract = null) { uri ->
            if (uri != null) {
                // Create a new playlist with the selected track
                val playlistTitle = "New Playlist"
                // The picked uri becomes the playlist's only track, passed as its string form.
                MusicRepository.createPlaylistWithTracks(playlistTitle, listOf(uri.toString()))
            }
        }

    // Only one of the create dialog and the edit dialog is normally open, but nothing here
    // prevents both flags from being set.
    if (isCreatePlaylistDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { isCreatePlaylistDialogVisible.value = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newPlaylistTitle.value.isNotBlank()) {
                        // Create does nothing on a blank title and leaves the dialog open.
                        // Otherwise it stores the trimmed title, so "  Road Trip " is saved as
                        // "Road Trip".
                        MusicRepository.createPlaylist(
                            title = newPlaylistTitle.value.trim(),
                        )
                        // The field is cleared before closing so the next open starts empty.
                        newPlaylistTitle.value = ""
                        isCreatePlaylistDialogVisible.value = false
                    }
                }) { Text("Create") }
            },
            dismissButton = {
                TextButton(onClick = {
                    isCreatePlaylistDialogVisible.value = false
                }) { Text("Cancel") }
            },
            title = { Text("Create New Playlist") },
            text = {
                OutlinedTextField(
                    value = newPlaylistTitle.value,
                    onValueChange = { newPlaylistTitle.value = it },
                    singleLine = true,
                    placeholder = { Text("Playlist Name") },
                )
            },
            containerColor = spotifyDarkGray,
        )
    }

    // Top-to-bottom order is header, add panel, search field, chips, then the list. The dialogs
    // above are composed outside this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(spotifyBlack),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title sits on the left and the toggle buttons on the right, pushed apart by
            // SpaceBetween.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Your Library",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.headlineLarge,
                )
            }
            // Holds the search toggle and the add toggle side by side.
            Row {
                // The search button flips the open flag. Closing search also clears the query, so
                // both lists go back to unfiltered.
                HoverIconButton(
                    onClick = {
                        isSearchActive.value = !isSearchActive.value
                        if (!isSearchActive.value) {
                            // Without this, a hidden search field would keep filtering the lists.
                            libraryQuery.value = ""
                        }
                    },
                    content = {
                        Icon(
                            imageVector = if (isSearchActive.value) Icons.Default.Close else Icons.Default.Search,
                            contentDescription = "Search",
                            tint = Color.White,
                            modifier = Modifier
                                .size(24.dp)
                                .graphicsLayer {
                                    // The rotation is read inside graphicsLayer, so each animation
                                    // frame updates only the layer rather than recomposing the
                                    // icon.
                                    rotationZ = searchIconRotation
                                },
                        )
                    },
                )

                // Opening the add panel closes search and clears the query. Opening search does
                // not close the panel, so both can be shown at once when search is opened second.
                HoverIconButton(
                    onClick = {
                        isPlusChoiceDialogVisible.value = !isPlusChoiceDialogVisible.value
                        if (isPlusChoiceDialogVisible.value) {
                            isSearchActive.value = false
                            libraryQuery.value = ""
                        }
                    },
                    content = {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Add",
                            tint = Color.White,
                            modifier = Modifier
                                .size(24.dp)
                                .graphicsLayer {
                                    rotationZ = plusIconRotation
                                },
                        )
                    },
                )
            }
        }

        // The flag is read once here so the panel's visibility follows a single value per
        // composition.
        val plusChoiceVisible = isPlusChoiceDialogVisible.value
        AnimatedVisibility(
            visible = plusChoiceVisible,
            enter = expandVertically(
                animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
            ) + fadeIn(),
            exit = shrinkVertically(
                animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
            ) + fadeOut(),
        ) {
            // The add panel: import songs, create a playlist, create an artist.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(spotifyDarkGray)
                    .padding(10.dp),
            ) {
                // LibraryOptions receives the MutableState objects themselves rather than their
                // values, so any writes it makes to these flags show up in this screen.
                LibraryOptions(
                    audioPickerLauncher,
                    isPlusChoiceDialogVisible,
                    isCreatePlaylistDialogVisible,
                    isCreateArtistDialogVisible,
                )
            }
        }

        AnimatedVisibility(
            visible = isSearchActive.value,
            enter = expandVertically(animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) + fadeIn(),
            exit = shrinkVertically(animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) + fadeOut(),
        ) {
            // The background is applied after the padding, so the rounded dark field is inset 16dp
            // from each edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .background(spotifyDarkGray, RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Transparent indicator colors remove the underline, and the container matches the
                // row background so the field blends into it.
                TextField(
                    value = libraryQuery.value,
                    onValueChange = { libraryQuery.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                    placeholder = { Text("Search in playlists and artists", color = spotifyGray) },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                        focusedContainerColor = spotifyDarkGray,
                        unfocusedContainerColor = spotifyDarkGray,
                        focusedTextColor = spotifyWhite,
                        unfocusedTextColor = spotifyWhite,
                    ),
                    shape = RoundedCornerShape(8.dp),
                )
                // The clear button is shown only while there is text. Clearing keeps search open,
                // unlike the header toggle.
                if (libraryQuery.value.isNotEmpty()) {
                    HoverIconButton(
                        onClick = { libraryQuery.value = "" },
                        content = {
                            Icon(Icons.Filled.Clear, contentDescription = "Clear", tint = Color.White)
                        },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip is drawn filled white with dark text when selected, and dark with white
            // text otherwise.
            items(chips) { chip ->
                val isSelected = currentChip.value == chip
                val chipColor = if (isSelected) spotifyWhite else spotifyDarkGray
                val textColor = if (isSelected) spotifyBlack else spotifyWhite

                // A chip click updates the local chip at once and also notifies the parent.
                Button(
                    onClick = {
                        currentChip.value = chip
                        onChipSelected(chip)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = chipColor,
                        contentColor = textColor,
                    ),
                    shape = RoundedCornerShape(50),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                ) {
                    Text(text = chip)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Swapping state objects per chip lets each tab restore its own scroll position when the
        // user switches back.
        LazyColumn(
            state = if (currentChip.value == "Playlists") playlistsListState else artistsListState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The when has no else branch, so any chip value other than the two labels leaves the
            // list empty.
            when (currentChip.value) {
                "Playlists" -> {
                    // The Liked Songs header and row appear regardless of the query; only the
                    // playlists below are filtered.
                    item {
                        Text(
                            "Liked Songs",
                            style = MaterialTheme.typography.titleMedium,
                            color = spotifyWhite,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                    item {
                        // The playlist is rebuilt on each composition with the fixed id
                        // liked_songs. That is the id the playlist filter removes, so Liked Songs
                        // appears only once.
                        val likedSongsPlaylist = Playlist(
                            id = "liked_songs",
                            title = "Liked Songs",
                            description = "Your favorite songs",
                            coverArtUrl = "",
                        )
                        // The row's count comes from likedSongs, while the playlist passed to
                        // onPlaylistSelect carries no songs of its own.
                        PlaylistItem(
                            image = { PlaylistCoverArt(likedSongsPlaylist, Modifier.size(56.dp)) },
                            playlist = likedSongsPlaylist,
                            subtitle = {
                                val likedCount = likedSongs.size
                                Text(
                                    "Playlist • $likedCount songs",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = spotifyGray,
                                )
                            },
                            onClick = { onPlaylistSelect(likedSongsPlaylist) },
                        )
                    }

                    // This header shows even when the query filters out every playlist.
                    item {
                        Text(
                            "Playlists",
                            style = MaterialTheme.typography.titleMedium,
                            color = spotifyWhite,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }

                    // The key must be unique per row, which the distinctBy in filteredPlaylists
                    // guarantees. The song count is the playlist's own song list.
                    items(filteredPlaylists, key = { it.id }) { p ->
                        val songCount = p.songs.size
                        // Custom status is decided only by the "custom_pl_" id prefix. onEdit
                        // stores the playlist, which makes the edit dialog composed near the top
                        // of this function appear.
                        PlaylistItem(
                            image = { PlaylistCoverArt(p, Modifier.size(56.dp)) },
                            title = p.title,
                            subtitle = {
                                val creatorName = p.creator
                                Text(
                                    "Playlist • $creatorName • $songCount songs",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = spotifyGray,
                                )
                            },
                            onClick = { onPlaylistSelect(p) },
                            playlist = p,
                            isCustomPlaylist = p.id.startsWith("custom_pl_"),
                            onDelete = {},
                            onEdit = {
                                editingPlaylist.value = p
                            },
                        )
                    }
                }
                "Artists" -> {
                    // Artists reuse the playlist callback. The artist is wrapped in a Playlist
                    // carrying the artist's id, name and picture, with description and creator
                    // "Artist".
                    items(filteredArtists, key = { it.id }) { a ->
                        PlaylistItem(
                            image = { ArtistCoverArt(a.name, a.imageUrl, Modifier.size(56.dp)) },
                            title = a.name,
                            subtitle = {
                                Text(
                                    "Artist",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = spotifyGray,
                                )
                            },
                            onClick = {
                                onPlaylistSelect(
                                    Playlist(
                                        id = a.id,
                                        title = a.name,
                                        description = "Artist",
                                        coverArtUrl = a.imageUrl,
                                        songIds = a.songs.map { it.id },
                                        songs = a.songs,
                                        creator = "Artist",
                                    )
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
