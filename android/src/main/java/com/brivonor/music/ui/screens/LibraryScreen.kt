/*
 * Builds the library screen. A header holds search and add toggles, with an add menu and a search
 * field that slide in and out below it. Chips switch between a playlist list and an artist list,
 * and dialogs create or edit playlists and artists. Songs, custom playlists and artists come from
 * MusicRepository flows. Remembered blocks filter them by the shared query string and recompute
 * only when their inputs change. The chip choice is kept locally, follows the caller's
 * selectedChip and is reported back through onChipSelected. Each list keeps its own scroll state,
 * and the search, menu and dialog flags are plain state that the header buttons and option rows
 * switch.
 */
package com.brivonor.music.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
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
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.components.ArtistCreationDialog
import com.brivonor.music.ui.components.EditPlaylistDialog
import com.brivonor.music.ui.components.PlaylistCoverArt
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Callers that pass selectedChip and onChipSelected own the chip choice across navigation. The
 * default list states use rememberSaveable with LazyListState.Saver, so scroll positions survive
 * configuration changes.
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
    val songsState = MusicRepository.songs.collectAsState()
    val songs = songsState.value
    // This is recomputed on every recomposition from the full song list. It feeds both the Liked
    // Songs count and the synthetic Liked Songs playlist.
    val likedSongs = songs.filter { it.isLiked }

    // Observe custom playlists
    val customPlaylistsState = MusicRepository.customPlaylists.collectAsState()
    val customPlaylists = customPlaylistsState.value
    // Read again from the repository only when the custom playlists or the song list change, not
    // on every recomposition.
    val allPlaylists = remember(customPlaylists, songs) { MusicRepository.getAllPlaylists() }

    val artistsState = MusicRepository.artistsFlow.collectAsState()

    val chips = listOf("Playlists", "Artists")
    // Seeded from selectedChip once and saved across configuration changes. Later changes to the
    // parameter arrive through the effect below.
    val currentChip = rememberSaveable { mutableStateOf(selectedChip) }

    // Runs whenever the caller's chip changes, so the local copy follows it. Taps update the local
    // copy directly and do not wait for the caller.
    LaunchedEffect(selectedChip) {
        currentChip.value = selectedChip
    }

    val isSearchActive = remember { mutableStateOf(false) }
    val libraryQuery = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Runs on first composition and on every toggle. On first composition the flag is false, so it
    // only hides the keyboard.
    LaunchedEffect(isSearchActive.value) {
        if (isSearchActive.value) {
            focusRequester.requestFocus()
            keyboardController?.show()
        } else {
            keyboardController?.hide()
        }
    }

    // The search icon turns half a turn with a bouncy spring as it swaps between Search and Close.
    val searchIconRotation by animateFloatAsState(
        targetValue = if (isSearchActive.value) 180f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "SearchIconRotation"
    )

    // This flag drives the add menu panel below the header, not a dialog window.
    val isPlusChoiceDialogVisible = remember { mutableStateOf(false) }
    // Turning the plus by 135 degrees makes it read as a close mark while the menu is open.
    val plusIconRotation by animateFloatAsState(
        targetValue = if (isPlusChoiceDialogVisible.value) 135f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "PlusIconRotation"
    )
    // Three flags control the create-playlist dialog, the artist dialog and the typed playlist
    // title. The title is kept across openings of the dialog.
    val isCreatePlaylistDialogVisible = remember { mutableStateOf(false) }
    val isCreateArtistDialogVisible = remember { mutableStateOf(false) }
    val newPlaylistTitle = remember { mutableStateOf("") }

    // Edit Playlist Dialog state
    val editingPlaylist = remember { mutableStateOf<Playlist?>(null) }

    // Only onDismiss clears the flag. A created artist switches the chip through the caller's
    // callback, and the local chip follows through the effect above once the caller passes
    // "Artists" back.
    if (isCreateArtistDialogVisible.value) {
        ArtistCreationDialog(
            onDismiss = { isCreateArtistDialogVisible.value = false },
            onArtistCreated = {
                onChipSelected("Artists")
            },
        )
    }

    // Filter the lists based on the library query
    val query = libraryQuery.value
    // A playlist matches when its title or description contains the query, ignoring case. For
    // example, "rock" matches "Rock Classics" and a description of "hard ROCK". The liked-songs
    // entry is dropped because the screen draws its own fixed row. distinctBy keeps the first
    // playlist for each id.
    val filteredPlaylists = remember(allPlaylists, query) {
        val filtered = if (query.isBlank()) {
            allPlaylists
        } else {
            allPlaylists.filter {
                it.title.contains(query, ignoreCase = true) ||
                        it.description.contains(query, ignoreCase = true)
            }
        }
        filtered
            .filter { it.id != "liked_songs" }
            .distinctBy { it.id }
    }

    val artists = artistsState.value
    // With no query, artists named "Unknown Artist" in any case are hidden. A query such as "unk"
    // can still bring them back, because the search branch does not apply that filter.
    val filteredArtists = remember(artists, query) {
        val filtered = if (query.isBlank()) {
            artists.filter { !it.name.equals("Unknown Artist", true) }
        } else {
            artists.filter {
                it.name.contains(query, ignoreCase = true)
            }
        }
        filtered.distinctBy { it.id }
    }

    // Save writes the three edited values to the playlist, and the dialog closes.
    editingPlaylist.value?.let { playlist ->
        EditPlaylistDialog(
            playlist = playlist,
            onDismiss = { editingPlaylist.value = null },
            onSave = { newTitle, newDescription, newCoverArtUrl ->
                MusicRepository.updatePlaylist(playlist.id, newTitle, newDescription, newCoverArtUrl)
                editingPlaylist.value = null
            },
        )
    }

    // A cancelled picker imports nothing. A picked file is copied into the library, where it
    // lands in Uncategorized, as a file opened with the app does.
    val context = LocalContext.current
    val audioPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            val song = uri?.let { LocalMusicManager.importAudioFile(context, it) }
            if (song != null) {
                // The single imported song is wrapped in a list for the repository's batch call.
                MusicRepository.addImportedSongs(listOf(song))
                Toast.makeText(context, "Imported 1 track(s) to Uncategorized", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // Create does nothing while the title is blank. A created title is trimmed and then reset,
    // while Cancel or dismissing keeps the typed text for the next time the dialog opens.
    if (isCreatePlaylistDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { isCreatePlaylistDialogVisible.value = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newPlaylistTitle.value.isNotBlank()) {
                        MusicRepository.createPlaylist(newPlaylistTitle.value.trim())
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

    // From top to bottom: header, add menu, search field, chips, then the list for the chosen
    // chip.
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
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Your Library",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.headlineLarge,
                )
            }
            Row {
                // Turning search off also clears the query, so both lists go back to unfiltered.
                IconButton(
                    onClick = {
                        isSearchActive.value = !isSearchActive.value
                        if (!isSearchActive.value) {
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
                                    rotationZ = searchIconRotation
                                },
                        )
                    },
                )

                // Opening the menu closes search and drops the query, so the menu never sits over
                // a filtered list. Closing the menu with the plus leaves search as it is.
                IconButton(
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

        // The visibility flag is read into a local before being handed to AnimatedVisibility.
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
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(12.dp)),
                color = spotifyDarkGray
            ) {
                // The MutableState holders themselves are passed, so each option row can close the
                // menu and open its dialog without callbacks.
                LibraryOptions(
                    audioPickerLauncher,
                    isPlusChoiceDialogVisible,
                    isCreatePlaylistDialogVisible,
                    isCreateArtistDialogVisible
                )
            }
        }

        AnimatedVisibility(
            visible = isSearchActive.value,
            enter = expandVertically(animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) + fadeIn(),
            exit = shrinkVertically(animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) + fadeOut(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .background(spotifyDarkGray, RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing writes straight into the shared query, which refilters both the playlist
                // list and the artist list.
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
                // The clear button appears only when there is text. Unlike the close toggle, it
                // empties the query but keeps search open.
                if (libraryQuery.value.isNotEmpty()) {
                    IconButton(
                        onClick = { libraryQuery.value = "" },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) {
                        Icon(Icons.Filled.Clear, contentDescription = "Clear", tint = Color.White)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A tap sets the local chip at once, so the list switches immediately, and also
            // reports the choice to the caller.
            items(chips) { chip ->
                ChipItemContent(
                    chip = chip,
                    selectedChip = currentChip.value,
                    onChipSelected = {
                        currentChip.value = it
                        onChipSelected(it)
                    }
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // Each chip uses its own scroll state, so switching tabs returns each list to where it was
        // left. The 120dp bottom padding lets the last rows scroll clear of the screen's bottom
        // edge.
        LazyColumn(
            state = if (currentChip.value == "Playlists") playlistsListState else artistsListState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (currentChip.value) {
                "Playlists" -> {
                    // The Liked Songs heading and row are always shown, even with no liked songs
                    // and during a search, because the query never filters them.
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
                        // Built again on each composition of this item from the current liked
                        // songs. The "liked_songs" id makes the cover draw the heart tile, so the
                        // empty cover URL is never used.
                        val likedSongsPlaylist = Playlist(
                            id = "liked_songs",
                            title = "Liked Songs",
                            description = "Your favorite songs",
                            coverArtUrl = "",
                            songIds = likedSongs.map { it.id },
                            songs = likedSongs,
                            creator = "You",
                        )
                        // No onEdit is passed, so this row never shows an edit button.
                        PlaylistItem(
                            image = { PlaylistCoverArt(likedSongsPlaylist, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), 28.dp) },
                            title = likedSongsPlaylist.title,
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
                    // guarantees.
                    items(filteredPlaylists, key = { it.id }) { p ->
                        val songCount = p.songs.size
                        // The count is taken from the playlist's songs list, not from songIds.
                        PlaylistItem(
                            image = { PlaylistCoverArt(p, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), 28.dp) },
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
                            // Only the user's own playlists can be edited.
                            onEdit = if (customPlaylists.any { it.id == p.id }) {
                                { editingPlaylist.value = p }
                            } else null,
                        )
                    }
                }
                "Artists" -> {
                    // Keys must be unique per row, which the distinctBy in filteredArtists
                    // ensures.
                    items(filteredArtists, key = { it.id }) { a ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // Tapping an artist wraps it in a Playlist that carries the
                                    // artist's id, name, image and songs, so it opens through the
                                    // same callback as a real playlist.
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
                                }
                        ) {
                            LibraryArtistRowContent(a)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One library row: the image, then the title over the subtitle, and an edit button when the row
 * can be edited.
 */
@Composable
private fun PlaylistItem(
    image: @Composable () -> Unit,
    title: String,
    subtitle: @Composable () -> Unit,
    onClick: () -> Unit,
    onEdit: (() -> Unit)? = null,
) {
    // The whole row is clickable, while the edit IconButton handles its own taps. Tapping the
    // pencil therefore edits instead of opening the playlist.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        image()
        Spacer(modifier = Modifier.width(16.dp))
        // Weight 1 takes the remaining width, which keeps the edit button at the right end even
        // with long titles.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = spotifyWhite, fontWeight = FontWeight.Bold)
            subtitle()
        }
        // Rows without an onEdit get no edit button, and their text fills the remaining width.
        if (onEdit != null) {
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = "Edit playlist", tint = spotifySubtextGray)
            }
        }
    }
}

// Column of the three clickable options (import songs, create playlist,
// artist creation) with their icons, titles and dividers.
@Composable
private fun LibraryOptions(
audioPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
isPlusChoiceDialogVisible: MutableState<Boolean>,
isCreatePlaylistDialogVisible: MutableState<Boolean>,
isCreateArtistDialogVisible: MutableState<Boolean>
) {
    // Each option first closes the menu and then acts, so the panel is already collapsing when the
    // picker or dialog appears.
    Column(modifier = Modifier.padding(6.dp)) {
        // Option 1: Import Song(s) from Device
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // Closing the menu before launching means it is already gone when the picker
                    // returns.
                    isPlusChoiceDialogVisible.value = false
                    // The MIME filter limits the system picker to audio content.
                    audioPickerLauncher.launch("audio/*")
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.AudioFile,
                contentDescription = "Import Songs",
                modifier = Modifier.size(24.dp),
                tint = spotifyGreen
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "Import Song(s) from Device",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Copy audio files locally to internal storage",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            color = spotifyBlack
        )

        // Option 2: Create New Playlist
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // Closing the menu here also turns the header's plus icon back.
                    isPlusChoiceDialogVisible.value = false
                    // This opens the create-playlist AlertDialog that LibraryScreen draws from the
                    // same flag.
                    isCreatePlaylistDialogVisible.value = true
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
                contentDescription = "Create Playlist",
                modifier = Modifier.size(24.dp),
                tint = spotifyGreen
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "Create New Playlist",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Build a custom mix for your songs",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            color = spotifyBlack
        )

        // Option 3: Artist Creation
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    isPlusChoiceDialogVisible.value = false
                    // This opens the ArtistCreationDialog that LibraryScreen shows while this flag
                    // is true.
                    isCreateArtistDialogVisible.value = true
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.PersonAdd,
                contentDescription = "Artist Creation",
                modifier = Modifier.size(24.dp),
                tint = spotifyGreen
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "Artist Creation",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Create artist profile & link affiliated song(s)",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
