/*
 * Renders the detail page for a playlist or an artist, and recomputes it from repository,
 * playback, settings and suggestion flows. The playlist is looked up again by an active id that
 * can change after an artist rename. From the result the screen decides what kind of page it is
 * (popular artist, artist, mix or system playlist), which then decides editability and which songs
 * are shown. A one-shot effect may fetch online songs for an artist page that shows too few. A
 * LazyColumn draws a header and one SongRow per song, and each row keeps its own menu and dialog
 * state.
 */
package com.brivonor.music.shared.ui.screens

import com.brivonor.music.shared.ui.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivonor.music.shared.ui.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.manager.ArtistSuggestionsManager
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.data.manager.OnlineMusicManager
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.playback.PlaybackManager
import com.brivonor.music.shared.ui.components.AddToPlaylistDialog
import com.brivonor.music.shared.ui.components.DeleteSongDialog
import com.brivonor.music.shared.ui.components.EditArtistProfileDialog
import com.brivonor.music.shared.ui.components.EditArtistsDialog
import com.brivonor.music.shared.ui.components.EditPlaylistDialog
import com.brivonor.music.shared.ui.theme.spotifyBlack
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * The playlist parameter is the fallback whenever the repository lookup by the active id returns
 * null. Tapping a song hands onSongSelect the whole displayed list, not the raw playlist songs.
 */
@Composable
fun PlaylistDetailScreen(
    playlist: Playlist,
    onBackClick: () -> Unit,
    onSongSelect: (Song, List<Song>) -> Unit,
    onPlayAllClick: () -> Unit
) {
    val songs by MusicRepository.songs.collectAsState()
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    val featuredPlaylists by MusicRepository.featuredPlaylistsFlow.collectAsState()
    // The State holder is kept alongside the delegated value because the header section receives
    // the holder itself rather than a snapshot.
    val playbackStateHolder = PlaybackManager.playbackState.collectAsState()
    val playbackState by playbackStateHolder
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // The remembered true is only a placeholder result, so the sync runs on first composition and
    // again only when the context changes.
    remember(context) {
        CloudBackupManager.syncSettingsFlowsFromPrefs(context)
        true
    }

    val removedPreviewSongIds by PlaybackManager.removedPreviewSongIds.collectAsState()
    val suggestedArtistsMap by ArtistSuggestionsManager.suggestedArtistsState.collectAsState()
    val removedSongIds by ArtistSuggestionsManager.removedSongIdsState.collectAsState()

    // Keyed on playlist.id, so passing a different playlist resets it, while within one playlist
    // it can be moved to a new id.
    val activePlaylistId = remember(playlist.id) { mutableStateOf(playlist.id) }
    // Incremented after an edit so the lookup below reruns even when none of the observed flows
    // emitted a new value.
    val refreshTrigger = remember { mutableIntStateOf(0) }

    // Any new value from the collected flows, the active id or the trigger reruns the lookup.
    val updatedPlaylist = remember(
        activePlaylistId.value,
        refreshTrigger.intValue,
        customPlaylists,
        featuredPlaylists,
        songs,
        suggestedArtistsMap
    ) {
        MusicRepository.getPlaylistById(activePlaylistId.value) ?: playlist
    }

    // Runs once while the screen stays in composition. The two settings calls' return values are
    // discarded, and the screen reads those settings from the flows collected below instead.
    LaunchedEffect(Unit) {
        ArtistSuggestionsManager.init()
        CloudBackupManager.isOnlineSuggestionsEnabled(context)
        CloudBackupManager.isEnhancePlaylistsEnabled(context)
    }

    val isOnlineSuggestionsEnabledState by CloudBackupManager.onlineSuggestionsEnabledFlow.collectAsState()
    val isEnhancePlaylistsEnabledState by CloudBackupManager.enhancePlaylistsEnabledFlow.collectAsState()
    // A snapshot that is rechecked only when a setting or the active id changes, not when
    // connectivity changes while the page is open.
    val isNetworkAvailable = remember(
        isOnlineSuggestionsEnabledState,
        isEnhancePlaylistsEnabledState,
        activePlaylistId.value
    ) {
        CloudBackupManager.isNetworkAvailable(context)
    }

    // Erase saved artist suggestions when either setting is off or the network is unavailable
    LaunchedEffect(isOnlineSuggestionsEnabledState, isEnhancePlaylistsEnabledState, isNetworkAvailable) {
        if (!isOnlineSuggestionsEnabledState ||
            !isEnhancePlaylistsEnabledState ||
            !isNetworkAvailable
        ) {
            ArtistSuggestionsManager.eraseSavedArtistSuggestions()
        }
    }

    // The suggestion map is a key, so each new map value from the manager causes the cached songs
    // for this title to be read again.
    val cachedSuggestedSongs = remember(updatedPlaylist.title, suggestedArtistsMap) {
        ArtistSuggestionsManager.getSuggestedSongsForArtist(updatedPlaylist.title)
    }

    val isEditDialogVisible = remember { mutableStateOf(false) }
    val isArtistEditDialogVisible = remember { mutableStateOf(false) }
    val isSortDialogVisible = remember { mutableStateOf(false) }

    // Both the resolved and the passed playlist are checked, so a page opened with id "popular_x"
    // stays a popular artist page even if the lookup returns a record with another creator or id.
    val isPopularArtistPage = updatedPlaylist.creator.equals("Popular Artist", ignoreCase = true) || playlist.creator.equals("Popular Artist", ignoreCase = true) || updatedPlaylist.id.startsWith("popular_", ignoreCase = true) || playlist.id.startsWith("popular_", ignoreCase = true)
    val isArtistPage = isPopularArtistPage || updatedPlaylist.creator.equals("Artist", ignoreCase = true) || updatedPlaylist.id.startsWith("artist_", ignoreCase = true) || playlist.creator.equals("Artist", ignoreCase = true) || playlist.id.startsWith("artist_", ignoreCase = true)
    // The match is on a substring of the title, so a user playlist titled "Remix Favorites" counts
    // as a mix and therefore is not editable.
    val isSuggestedMix = updatedPlaylist.id.startsWith("mix_live_") || updatedPlaylist.creator == "Brivonor Mix" || updatedPlaylist.title.contains("Mix", ignoreCase = true) || updatedPlaylist.title.contains("Top 50", ignoreCase = true)

    // An artist page counts as suggested when it has no songs or all of its songs are online ones
    val isSuggestedArtist = isArtistPage &&
            (updatedPlaylist.songs.isEmpty()
            || updatedPlaylist.songs.all { it.id.startsWith("online_rss_") || it.id.startsWith("online_") }
            || playlist.songs.all { it.id.startsWith("online_rss_") || it.id.startsWith("online_") })

    // The fixed ids and the "Unknown Artist" title mark pages that the user cannot edit.
    val isSystemPlaylist = (updatedPlaylist.id == "liked_songs" || updatedPlaylist.id == "pl_local" || updatedPlaylist.title == "Unknown Artist" || updatedPlaylist.id == "artist_Unknown_Artist")

    val isMadeForYouOrPopularArtist = isArtistPage || isSuggestedMix || isSuggestedArtist

    // A plain artist page with local, non-online songs stays editable. Popular artist pages,
    // suggested artists, mixes and system playlists do not.
    val isEditable = !isSuggestedMix && !isSuggestedArtist && !isSystemPlaylist && !isPopularArtistPage

    val canShowExpandArrow = isEnhancePlaylistsEnabledState && isOnlineSuggestionsEnabledState && isNetworkAvailable && isArtistPage && updatedPlaylist.title.isNotBlank() && updatedPlaylist.title != "Unknown Artist"

    // Songs shown on the page: removed songs are filtered out and duplicates dropped
    val displayPlaylistSongs = remember(
        updatedPlaylist.songs,
        playlist.songs,
        cachedSuggestedSongs,
        songs,
        removedPreviewSongIds,
        removedSongIds,
        isPopularArtistPage,
        isArtistPage,
        isEnhancePlaylistsEnabledState,
        isOnlineSuggestionsEnabledState,
        isNetworkAvailable
    ) {
        // Local songs matching the artist name are looked up only on artist pages, and they let
        // the deduplication below prefer local copies.
        val localSongsForArtistName = if (isArtistPage) OnlineMusicManager.getLocalSongsForArtistName(updatedPlaylist.title) else emptyList()
        if (isPopularArtistPage) {
            // Cached suggestions are used when both settings are on and the cache is non-empty.
            // Otherwise the resolved songs are used, then the passed songs, then the cache. For
            // example, with enhancement off and 8 resolved songs, those 8 are used.
            val onlineSongs = if (!isEnhancePlaylistsEnabledState || !isOnlineSuggestionsEnabledState || cachedSuggestedSongs.isEmpty()) {
                if (updatedPlaylist.songs.isNotEmpty()) updatedPlaylist.songs
                else if (playlist.songs.isNotEmpty()) playlist.songs
                else cachedSuggestedSongs
            } else {
                cachedSuggestedSongs
            }
            var filtered = onlineSongs.filter { song -> !removedSongIds.contains(song.id) && !removedPreviewSongIds.contains(song.id) }
            filtered = OnlineMusicManager.deduplicateTrialSongs(filtered, true, updatedPlaylist.title)
            // When either setting is off or the network is down, a popular artist page shows at
            // most its first 5 songs after deduplication, so 8 become 5.
            if (!isOnlineSuggestionsEnabledState || 
                !isEnhancePlaylistsEnabledState || 
                !isNetworkAvailable) {
                filtered = filtered.take(5)
            }
            filtered
        } else if (isSuggestedMix) {
            // Mixes keep their online songs. Only removed ids are dropped before deduplication.
            val baseSongs = if (updatedPlaylist.songs.isNotEmpty()) updatedPlaylist.songs else playlist.songs
            val filtered = baseSongs.filter { song -> !removedSongIds.contains(song.id) && !removedPreviewSongIds.contains(song.id) }
            OnlineMusicManager.deduplicateTrialSongs(filtered, false)
        } else {
            // Songs whose ids start with "online_" are taken out of the base list. On artist
            // pages, online suggestions are added back only when both settings are on and the
            // network is available.
            val baseSongs = if (updatedPlaylist.songs.isNotEmpty()) updatedPlaylist.songs else playlist.songs
            val combinedSongs = if (isArtistPage) {
                val suggestedToRender = if (isEnhancePlaylistsEnabledState && isOnlineSuggestionsEnabledState && isNetworkAvailable) {
                    cachedSuggestedSongs.filter { it.id.startsWith("online_") }
                } else emptyList()
                OnlineMusicManager.deduplicateSongsPreferLocal(baseSongs.filter { !it.id.startsWith("online_") } + suggestedToRender, true, localSongsForArtistName, updatedPlaylist.title)
            } else {
                // Regular playlists never show songs whose ids start with "online_", and
                // distinctBy keeps the first song for each id.
                baseSongs.filter { !it.id.startsWith("online_") }.distinctBy { it.id }
            }
            val baseFinal = combinedSongs.filter { song -> !removedSongIds.contains(song.id) && !removedPreviewSongIds.contains(song.id) }
            // On an artist page, if any setting is off or the network is down, every song whose id
            // starts with "online_" is removed from the final list.
            val finalSorted = if (isArtistPage && (!isEnhancePlaylistsEnabledState || !isOnlineSuggestionsEnabledState || !isNetworkAvailable)) {
                baseFinal.filter { !it.id.startsWith("online_") }
            } else baseFinal
            // Each id appears once here, which the LazyColumn needs because it keys rows by song
            // id and rejects duplicate keys.
            finalSorted.distinctBy { it.id }
        }
    }

    val currentSong = playbackState.currentSong
    val queue = playbackState.queue
    val currentSourceTitleState = playbackState.currentSourceTitle

    // A matching source title alone marks the page active. Otherwise the current song must appear
    // among the displayed songs, so another source with the same title also counts as this page.
    val isPlaylistActive = remember(currentSong, queue, displayPlaylistSongs, currentSourceTitleState) {
        if (currentSong != null) {
            val sourceTitle = playbackState.currentSourceTitle
            if (sourceTitle != null && sourceTitle == updatedPlaylist.title) true
            else displayPlaylistSongs.any { it.id == currentSong.id }
        } else false
    }

    // Requires both that this page is the active source and that the player is playing, so a
    // paused queue from this page is active but not playing.
    val isPlaylistPlaying = isPlaylistActive && playbackState.isPlaying

    // Fetch more songs for an artist page that shows fewer than the target number of songs
    LaunchedEffect(activePlaylistId.value, isPopularArtistPage, isEnhancePlaylistsEnabledState, isOnlineSuggestionsEnabledState, isNetworkAvailable) {
        // A popular artist page aims for 5 songs, while any other artist page aims for 4.
        val targetMinimum = if (isPopularArtistPage) 5 else 4
        // The title is marked expanded before fetching, so the fetch runs once per title even if
        // it fails or returns nothing. displayPlaylistSongs is not an effect key, so its size is
        // read when the effect launches.
        if (isEnhancePlaylistsEnabledState && isOnlineSuggestionsEnabledState && isNetworkAvailable && isArtistPage && displayPlaylistSongs.size < targetMinimum && updatedPlaylist.title.isNotBlank() && updatedPlaylist.title != "Unknown Artist" && !ArtistSuggestionsManager.hasBeenExpanded(updatedPlaylist.title)) {
            ArtistSuggestionsManager.markExpanded(updatedPlaylist.title)
            // Songs already shown and the manager's excluded ids for the artist are both kept out
            // of the fetch.
            val excludedSongIds = displayPlaylistSongs.map { it.id }.toSet() + ArtistSuggestionsManager.getExcludedIdsForArtist(updatedPlaylist.title)
            val fetched = OnlineMusicManager.fetchMoreSongsForArtist(
                updatedPlaylist.title,
                excludedSongIds,
                existingSongs = displayPlaylistSongs
            )
            if (fetched.isNotEmpty()) {
                // A popular page showing 2 songs needs 5 − 2 = 3, so the first 3 fetched songs are
                // added. The coercion keeps needed at zero if the list has meanwhile reached the
                // target.
                val needed = (targetMinimum - displayPlaylistSongs.size).coerceAtLeast(0)
                val toAdd = fetched.take(needed)
                if (toAdd.isNotEmpty()) {
                    ArtistSuggestionsManager.addSuggestedSongsForArtist(updatedPlaylist.title, updatedPlaylist.coverArtUrl, toAdd)
                }
            }
        }
    }

    // Scroll position is saved per active id, so opening another playlist, or renaming an artist,
    // starts the list at the top again.
    val detailListState = rememberSaveable(
        activePlaylistId.value,
        saver = LazyListState.Saver
    ) { LazyListState() }

    if (isEditDialogVisible.value) {
        EditPlaylistDialog(
            playlist = updatedPlaylist,
            onDismiss = { isEditDialogVisible.value = false },
            onSave = { newTitle, newDescription, newCustomCoverPath ->
                val targetPlaylist = updatedPlaylist
                when {
                    // User playlists are matched by the "playlist_" id prefix or by creator "You"
                    // and updated by id. "artist_" pages are updated by their current title. Any
                    // other id matches neither branch, yet the trigger still increments.
                    targetPlaylist.id.startsWith("playlist_") || targetPlaylist.creator == "You" -> MusicRepository.updatePlaylist(targetPlaylist.id, newTitle, newDescription, newCustomCoverPath)
                    targetPlaylist.id.startsWith("artist_") -> MusicRepository.updateArtistDetails(targetPlaylist.title, newTitle, newCustomCoverPath)
                }
                refreshTrigger.intValue++
            }
        )
    }

    // After saving, the active id moves to "artist_" plus the new name, so the lookup finds the
    // edited artist record. Deleting the artist leaves its page.
    if (isArtistEditDialogVisible.value) {
        EditArtistProfileDialog(
            artistName = updatedPlaylist.title,
            currentImageUrl = updatedPlaylist.coverArtUrl,
            onDismiss = { dismissArtistEditDialog(isArtistEditDialogVisible) },
            onSave = { newName, newImageUrl ->
                onArtistProfileSaved(updatedPlaylist, activePlaylistId, refreshTrigger, isArtistEditDialogVisible, newName, newImageUrl)
            },
            onDelete = { closeArtistEditDialogAndGoBack(onBackClick, isArtistEditDialogVisible) }
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(spotifyBlack),
        state = detailListState,
        contentPadding = PaddingValues(bottom = 120.dp)
    ) {
        // Header: cover and title, edit, sort, shuffle, repeat and play
        item {
            // The dialog flags are passed as mutable State so that the header can open the edit,
            // artist-edit and sort dialogs itself.
            PlaylistHeaderSection(
                updatedPlaylist,
                onBackClick,
                isEditable,
                isArtistPage,
                isArtistEditDialogVisible,
                isEditDialogVisible,
                displayPlaylistSongs,
                context,
                isPlaylistActive,
                playbackStateHolder,
                isSortDialogVisible,
                isPlaylistPlaying
            )
        }

        // An empty artist page gets its own empty item, which receives the back callback, while
        // any other playlist shows a plain message.
        if (displayPlaylistSongs.isEmpty()) {
            item {
                if (isArtistPage) {
                    playlistEmptyItem(updatedPlaylist, onBackClick)
                } else {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No songs in playlist.",
                            color = Color.Gray,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        } else {
            // Rows are keyed by song id, so each row's remembered menu and dialog state follows
            // its song when the list is reordered or filtered.
            items(displayPlaylistSongs, key = { it.id }) { song ->
                SongRow(
                    song = song,
                    isArtistPage = isArtistPage,
                    isMadeForYouOrPopularArtist = isMadeForYouOrPopularArtist,
                    playlist = updatedPlaylist,
                    onSongSelect = { onSongSelect(song, displayPlaylistSongs) }
                )
            }
        }
    }
}

/**
 * One song row with its menu, and the dialogs the menu opens for this song.
 */
@Composable
private fun SongRow(
    song: Song,
    isArtistPage: Boolean,
    isMadeForYouOrPopularArtist: Boolean,
    playlist: Playlist,
    onSongSelect: () -> Unit
) {
    // This state lives inside each keyed item, so opening a menu or dialog affects only this
    // song's row.
    val context = LocalContext.current
    val playbackState by PlaybackManager.playbackState.collectAsState()
    val isMenuExpanded = remember { mutableStateOf(false) }
    val isAddToPlaylistVisible = remember { mutableStateOf(false) }
    val isEditSongDetailsVisible = remember { mutableStateOf(false) }
    val isEditArtistsVisible = remember { mutableStateOf(false) }
    val isDeleteDialogVisible = remember { mutableStateOf(false) }

    // The whole row width is clickable for selection. The like toast text is chosen from the
    // isLiked value of the Song this row received. Removing a suggestion uses the page title as
    // the artist key, and the row is marked as playing by comparing song ids.
    Box(modifier = Modifier.fillMaxWidth().clickable(onClick = onSongSelect)) {
        SongTrackRowContent(
            song = song,
            isMadeForYouOrPopularArtist = isMadeForYouOrPopularArtist,
            // Online songs on an artist page are suggestions, which can be removed from it.
            isSuggestedSong = isArtistPage && song.id.startsWith("online_"),
            onLikeClick = {
                MusicRepository.toggleLikeSong(song.id)
                Toast.makeText(
                    context,
                    if (song.isLiked) "Removed from Your Library" else "Added to Your Library",
                    Toast.LENGTH_SHORT
                ).show()
            },
            onRemoveSuggestedSong = { removed ->
                removed?.let { ArtistSuggestionsManager.removeSuggestedSong(playlist.title, it.id) }
            },
            isPlayingThisSong = playbackState.currentSong?.id == song.id,
            isMenuExpanded = isMenuExpanded,
            context = context,
            isArtistPage = isArtistPage,
            playlistId = playlist.id,
            isAddToPlaylistVisible = isAddToPlaylistVisible,
            isEditSongDetailsVisible = isEditSongDetailsVisible,
            isEditArtistsVisible = isEditArtistsVisible,
            isDeleteDialogVisible = isDeleteDialogVisible
        )
    }

    // Each dialog appears only while its flag, set through the row menu, is true, and dismissing
    // it clears that flag.
    if (isAddToPlaylistVisible.value) {
        AddToPlaylistDialog(song = song, onDismiss = { isAddToPlaylistVisible.value = false })
    }
    if (isEditArtistsVisible.value) {
        EditArtistsDialog(song = song, onDismiss = { isEditArtistsVisible.value = false })
    }
    if (isDeleteDialogVisible.value) {
        // Confirming deletes the song through the repository and then closes the dialog.
        DeleteSongDialog(
            song = song,
            onDismiss = { isDeleteDialogVisible.value = false },
            onConfirmDelete = {
                MusicRepository.deleteSongCompletely(song.id)
                isDeleteDialogVisible.value = false
            }
        )
    }
}
