/*
 * Builds the desktop app's root screen: a navigation rail on the left, a routed content area on
 * the right and a mini player along the bottom of that area. All navigation lives in a handful of
 * remembered state variables inside BrivonorMainApp. The content box checks Settings first, then
 * an open playlist, then the rail's current screen, so opening Settings or a detail page covers
 * the tab without changing it. Song picks, player controls and rail buttons all call into the
 * shared PlaybackManager, and the UI redraws from its collected playbackState. The privacy dialog,
 * YouTube browser and full-screen player are composed ahead of the Surface, each driven by its own
 * flag.
 */
package com.brivonor.music.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.playback.PlaybackManager
import com.brivonor.music.shared.ui.components.FullScreenPlayerDialog
import com.brivonor.music.shared.ui.components.HoverIconButton
import com.brivonor.music.shared.ui.components.MiniPlayer
import com.brivonor.music.shared.ui.components.NavigationScreen
import com.brivonor.music.shared.ui.components.PrivacyPolicyConsentDialog
import com.brivonor.music.shared.ui.components.PrivacyPolicyManager
import com.brivonor.music.shared.ui.components.YouTubeStreamPairingBrowser
import com.brivonor.music.shared.ui.components.hoverEffect
import com.brivonor.music.shared.ui.screens.HomeScreen
import com.brivonor.music.shared.ui.screens.LibraryScreen
import com.brivonor.music.shared.ui.screens.PlaylistDetailScreen
import com.brivonor.music.shared.ui.screens.SearchScreen
import com.brivonor.music.shared.ui.screens.SettingsScreen
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Root application composable that sets up music navigation rail and content host.
 */
@Composable
fun BrivonorMainApp(
    onPlayAudioStream: ((Song) -> Unit)? = null,
    onStopAudioStream: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Global Coil image loader with OkHttp network fetching
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context)
            .components {
                // Registers the OkHttp-backed fetcher for Coil's Uri type, so network images
                // requested through the singleton loader are downloaded with OkHttp.
                add(OkHttpNetworkFetcherFactory(), Uri::class)
            }
            .build()
    }

    // Subscribe to global playback state
    val playbackState by PlaybackManager.playbackState.collectAsState()

    // Navigation & Playlist viewing state
    var currentScreen by remember { mutableStateOf(NavigationScreen.HOME) }
    // A non-null value means a detail page is open; it outranks currentScreen in the routing
    // below, and every rail tap or Settings toggle resets it to null.
    var selectedPlaylist by remember { mutableStateOf<Playlist?>(null) }
    // This is the only value kept with rememberSaveable, so the Library chip is saved across state
    // restoration while the other flags are plain remember. Opening an artist page from Home or
    // Library forces it to "Artists".
    var librarySelectedChip by rememberSaveable { mutableStateOf("Playlists") }
    // While true, Settings wins the routing and no rail item is drawn as selected.
    var isSettingsOpen by remember { mutableStateOf(false) }
    // Set by tapping the mini player; cleared by dismissing the dialog or by jumping to an artist
    // or a matched album from it.
    var isFullScreenPlayerVisible by remember { mutableStateOf(false) }
    // Set only by the video button in the rail header and cleared only by the browser's onDismiss.
    var isYouTubeBrowserVisible by remember { mutableStateOf(false) }

    // The stored consent is read once, on first composition; after that, only the accept callback
    // changes this flag, and it writes the stored value first so the two stay in step.
    var isPrivacyAccepted by remember { mutableStateOf(PrivacyPolicyManager.isPrivacyAccepted()) }

    // The dialog is composed alongside the main layout rather than instead of it, so the rail and
    // content below are still built while consent is pending.
    if (!isPrivacyAccepted) {
        PrivacyPolicyConsentDialog(
            onAccept = {
                PrivacyPolicyManager.setPrivacyAccepted(accepted = true)
                isPrivacyAccepted = true
            }
        )
    }

    // The lambda reads selectedPlaylist when it is called, not when it is built. With no playlist
    // open, the source falls back to "Brivonor Library" with a null playlistId. "ARTIST" is chosen
    // only when the creator equals "Artist" ignoring case.
    val handleSongSelect: (Song, List<Song>) -> Unit = { song, list ->
        val sourceTitle = selectedPlaylist?.title ?: "Brivonor Library"
        val sourceType = if (selectedPlaylist?.creator?.equals("Artist", ignoreCase = true) == true) "ARTIST" else "PLAYLIST"
        PlaybackManager.playSong(
            song = song,
            queue = list,
            sourceTitle = sourceTitle,
            sourceType = sourceType,
            playlistId = selectedPlaylist?.id
        )
    }

    // An extracted song is played on its own, with no queue, source title or playlist id, unlike
    // handleSongSelect.
    if (isYouTubeBrowserVisible) {
        YouTubeStreamPairingBrowser(
            onDismiss = { isYouTubeBrowserVisible = false },
            onStreamExtracted = { extractedSong ->
                PlaybackManager.playSong(extractedSong)
            }
        )
    }

    // Always composed, with visibility passed in as a parameter. Its artist click builds a
    // synthetic artist page whose id replaces each character outside letters, digits, underscore
    // and hyphen with "_": "AC/DC" becomes "artist_AC_DC". That page carries no songs, which is
    // why Play All looks the id up in the repository.
    FullScreenPlayerDialog(
        visible = isFullScreenPlayerVisible,
        state = playbackState,
        onDismiss = { isFullScreenPlayerVisible = false },
        onPlayPause = { PlaybackManager.playPause() },
        onSeek = { PlaybackManager.seekTo(it) },
        onSkipNext = { PlaybackManager.skipToNext() },
        onSkipPrev = { PlaybackManager.skipToPrevious() },
        onShuffleToggle = { PlaybackManager.toggleShuffle() },
        onRepeatToggle = { PlaybackManager.toggleRepeat() },
        onLikeToggle = { 
            PlaybackManager.toggleLikeCurrentSong()
        },
        onArtistClick = { artistName ->
            val artistId = "artist_" + artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            selectedPlaylist = Playlist(
                id = artistId,
                title = artistName,
                description = "Artist Discography",
                coverArtUrl = "",
                creator = "Artist"
            )
            isFullScreenPlayerVisible = false
        },
        onAlbumClick = { sourceTitle, _ ->
            val sourcePlaylist = MusicRepository.getAllPlaylists().find { it.title.equals(sourceTitle, ignoreCase = true) }
            if (sourcePlaylist != null) {
                // Album clicks take the first repository playlist whose title matches ignoring
                // case; with no match nothing changes and the full-screen player stays open.
                selectedPlaylist = sourcePlaylist
                // Hiding the player here lets the newly opened detail page be seen.
                isFullScreenPlayerVisible = false
            }
        }
    )

    // Fills the window with the dark background so the rail and content share one backdrop.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = spotifyBlack
    ) {
        // The rail takes its own width, and the content Box after it is weighted to take all the
        // remaining width.
        Row(
            modifier = Modifier.fillMaxSize()
        ) {
            // Navigation rail
            NavigationRail(
                containerColor = spotifyBlack,
                contentColor = spotifyWhite,
                header = {
                    Column(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        BrivonorHeader()
                        Spacer(Modifier.height(12.dp))

                        // Opens the YouTube stream pairing browser (a link or search in, audio played)
                        HoverIconButton(onClick = { isYouTubeBrowserVisible = true }) {
                            Icon(
                                imageVector = Icons.Filled.OndemandVideo,
                                contentDescription = "YouTube Stream",
                                modifier = Modifier.size(28.dp),
                                tint = spotifyWhite
                            )
                        }

                        // Settings Gear entry icon (OUTSIDE NavigationScreen)
                        HoverIconButton(
                            onClick = {
                                isSettingsOpen = !isSettingsOpen
                                selectedPlaylist = null
                            }
                        ) {
                            // The icon turns filled and green while Settings is open. Toggling
                            // also clears selectedPlaylist, so closing Settings this way lands on
                            // the rail's current tab, not on an earlier detail page.
                            Icon(
                                imageVector = if (isSettingsOpen) Icons.Filled.Settings else Icons.Outlined.OutlinedSettings,
                                contentDescription = "Settings",
                                modifier = Modifier.size(28.dp),
                                tint = if (isSettingsOpen) spotifyGreen else spotifyWhite
                            )
                        }
                    }
                }
            ) {
                // One rail item per NavigationScreen entry, in declaration order.
                NavigationScreen.entries.forEach { screen ->
                    val isSelected = currentScreen == screen && selectedPlaylist == null && !isSettingsOpen

                    // Tapping any item, even the one already current, closes Settings and the
                    // detail page; this is how the user leaves them without a back button.
                    NavigationRailItem(
                        selected = isSelected,
                        onClick = {
                            currentScreen = screen
                            selectedPlaylist = null
                            isSettingsOpen = false
                        },
                        icon = {
                            Icon(
                                imageVector = if (isSelected) screen.selectedIcon else screen.unselectedIcon,
                                contentDescription = screen.title
                            )
                        },
                        modifier = Modifier.hoverEffect(1.1f),
                        label = { Text(screen.title) },
                        colors = NavigationRailItemDefaults.colors(
                            selectedIconColor = spotifyWhite,
                            selectedTextColor = spotifyWhite,
                            indicatorColor = spotifyBlack,
                            unselectedIconColor = spotifySubtextGray,
                            unselectedTextColor = spotifySubtextGray
                        )
                    )
                }
            }

            // Dynamic layout container space
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
            ) {
                // The weighted Box takes the leftover height, so the mini player keeps its own
                // height at the bottom and the routed screen shrinks when it appears.
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .background(spotifyBlack)
                    ) {
                        // Routing rendering logic:
                        if (isSettingsOpen) {
                            // Its back button only clears the flag, so the previous tab shows
                            // again; selectedPlaylist is already null because opening Settings
                            // from the rail cleared it.
                            SettingsScreen(
                                onBackClick = { isSettingsOpen = false }
                            )
                        } else if (selectedPlaylist != null) {
                            // The `!!` uses here rely on the null check in the branch condition;
                            // the Play All lambda reads selectedPlaylist again when it runs.
                            PlaylistDetailScreen(
                                playlist = selectedPlaylist!!,
                                onBackClick = { selectedPlaylist = null },
                                onSongSelect = handleSongSelect,
                                onPlayAllClick = {
                                    // Artist and Liked Songs pages are opened without their songs,
                                    // so the repository's copy of the page supplies them.
                                    val list = (MusicRepository.getPlaylistById(selectedPlaylist!!.id) ?: selectedPlaylist!!).songs
                                    if (list.isNotEmpty()) {
                                        // Starts from the first song of the full list and always
                                        // reports "PLAYLIST", even on artist pages, where
                                        // handleSongSelect would report "ARTIST". An empty list
                                        // does nothing.
                                        PlaybackManager.playSong(
                                            song = list.first(),
                                            queue = list,
                                            sourceTitle = selectedPlaylist!!.title,
                                            sourceType = "PLAYLIST",
                                            playlistId = selectedPlaylist!!.id
                                        )
                                    }
                                }
                            )
                        } else {
                            // Reached only when neither Settings nor a detail page is open, so
                            // only the rail's selection decides the screen here.
                            when (currentScreen) {
                                NavigationScreen.HOME -> {
                                    HomeScreen(
                                        onSongSelect = handleSongSelect,
                                        onPlaylistSelect = { 
                                            if (it.id.startsWith("artist_") || it.creator == "Artist") {
                                                // A page counts as an artist when its id starts with
                                                // "artist_" or its creator is exactly "Artist". This
                                                // check is case-sensitive, unlike the one in
                                                // handleSongSelect: a creator "artist" with id
                                                // "pl_1" leaves the chip alone but still plays as
                                                // "ARTIST".
                                                librarySelectedChip = "Artists"
                                            }
                                            selectedPlaylist = it 
                                        },
                                        onSettingsClick = { isSettingsOpen = true }
                                    )
                                }
                                // Search receives only the song callback, so it cannot open a
                                // detail page or Settings from here.
                                NavigationScreen.SEARCH -> {
                                    SearchScreen(
                                        onSelectSong = handleSongSelect
                                    )
                                }
                                NavigationScreen.LIBRARY -> {
                                    // The chip state is held here rather than inside
                                    // LibraryScreen, so it survives switching tabs. The screen
                                    // reports changes through onChipSelected.
                                    LibraryScreen(
                                        onSongSelect = handleSongSelect,
                                        onPlaylistSelect = { 
                                            if (it.id.startsWith("artist_") || it.creator == "Artist") {
                                                // Same artist rule as on Home, so an artist page
                                                // opened from either tab leaves the Library on its
                                                // Artists chip.
                                                librarySelectedChip = "Artists"
                                            }
                                            selectedPlaylist = it 
                                        },
                                        selectedChip = librarySelectedChip,
                                        onChipSelected = { librarySelectedChip = it }
                                    )
                                }
                            }
                        }
                    }

                    // Dynamic interactive global MiniPlayer bar anchored at bottom
                    if (playbackState.currentSong != null) {
                        // Shown only while a song is current. Its artist click builds the same
                        // synthetic page as the full-screen player does, but it does not touch
                        // librarySelectedChip or any dialog flag.
                        MiniPlayer(
                            playbackState = playbackState,
                            onPlayPauseClick = { PlaybackManager.playPause() },
                            onLikeClick = { PlaybackManager.toggleLikeCurrentSong() },
                            onClick = { isFullScreenPlayerVisible = true },
                            onArtistClick = { artistName ->
                                val artistId = "artist_" + artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")
                                selectedPlaylist = Playlist(
                                    id = artistId,
                                    title = artistName,
                                    description = "Artist Discography",
                                    coverArtUrl = "",
                                    creator = "Artist"
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
