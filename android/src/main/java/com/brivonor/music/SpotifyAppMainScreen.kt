/*
 * Composes the app's root screen: a content area, a bottom bar holding the mini player and tab
 * bar, and a full-screen player dialog over both. Navigation lives in local state. currentScreen
 * picks the tab, playlistBackStack holds opened detail pages with the last one shown, and
 * isSettingsOpen covers both. Pages are pushed by tab callbacks and by the artist and source
 * lambdas shared by both players. They are popped by the back handler or a page's back button.
 * PlaybackManager's state flow feeds the mini player, the dialog and play-all's shuffle check.
 * Download requests from the dialog go to a view model whose flow container is composed at the
 * top.
 */
package com.brivonor.music

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.downloader.DownloadFlowContainer
import com.brivonor.music.downloader.MusicDownloadViewModel
import com.brivonor.music.downloader.PendingTrackMetadata
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.ui.components.BottomNavBar
import com.brivonor.music.ui.components.FullScreenPlayerDialog
import com.brivonor.music.ui.components.MiniPlayer
import com.brivonor.music.ui.components.NavigationScreen
import com.brivonor.music.ui.components.PrivacyPolicyConsentDialog
import com.brivonor.music.ui.components.PrivacyPolicyManager
import com.brivonor.music.ui.components.TrackMetadata
import com.brivonor.music.ui.screens.HomeScreen
import com.brivonor.music.ui.screens.LibraryScreen
import com.brivonor.music.ui.screens.PlaylistDetailScreen
import com.brivonor.music.ui.screens.SearchScreen
import com.brivonor.music.ui.screens.SettingsScreen
import com.brivonor.music.ui.theme.spotifyBlack

/**
 * Navigation state is held with remember, so it survives recomposition but not a configuration
 * change. Only the scroll states below use rememberSaveable.
 */
@Composable
fun SpotifyAppMainScreen() {
    // Used for the privacy check and, through its application context, for auto-sync.
    val context = LocalContext.current
    // Read once from storage and held in memory. The rest of the screen still composes underneath
    // while the consent dialog is shown.
    var isPrivacyAccepted by remember { mutableStateOf(PrivacyPolicyManager.isPrivacyAccepted(context)) }

    // Only the dialog is conditional. The effects further down, such as auto-sync and the
    // permission request, still run before consent is given.
    if (!isPrivacyAccepted) {
        PrivacyPolicyConsentDialog(onConsentAccepted = { isPrivacyAccepted = true })
    }

    val scope = rememberCoroutineScope()

    // The tab shown when neither settings nor a detail page covers it. The last back press resets
    // it to HOME.
    var currentScreen by remember { mutableStateOf(NavigationScreen.HOME) }
    // Detail pages opened over the current tab, with the last entry shown. Nothing stops the same
    // page being pushed twice, and back pops entries one at a time.
    val playlistBackStack = remember { mutableStateListOf<Playlist>() }
    // Kept at this level so the chip survives the library tab leaving composition and can be set
    // to "Artists" by artist clicks from any screen.
    var librarySelectedChip by remember { mutableStateOf("Playlists") }
    // Takes priority over the back stack and tab in both the back handler and the displayed view
    // state, and hides the bottom bar.
    var isSettingsOpen by remember { mutableStateOf(false) }
    
    // Set by a mini player click and cleared by dismissal or by a download request.
    var isFullScreenPlayerVisible by remember { mutableStateOf(false) }

    // Scroll state persistence hooks
    val homeListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }
    // Separate saved states per library list keep each chip's scroll position across tab and chip
    // switches.
    val libraryPlaylistsListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }
    val libraryArtistsListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState() }

    // Global Download Flow orchestrator setup
    val downloadViewModel: MusicDownloadViewModel = viewModel()
    // Composed at the top level so the download flow can appear over any screen, driven by the
    // same view model the full-screen player feeds below.
    DownloadFlowContainer(viewModel = downloadViewModel)

    // Collected once and passed down, so the mini player, dialog and play-all all read the same
    // snapshot.
    val playbackState by PlaybackManager.playbackState.collectAsState()
    // Each new artist list re-runs the pruning effect below.
    val latestDynamicArtists by MusicRepository.artistsFlow.collectAsState()
    // Drops artist pages from the back stack whose artist no longer appears in the latest artist
    // list, matched by case-insensitive name or id. Pages with no songs or only online songs, and
    // the Unknown Artist page, are kept because they are not backed by a repository artist.
    LaunchedEffect(latestDynamicArtists) {
        if (playlistBackStack.isNotEmpty()) {
            // Removing entries recomposes the screen, so the view state moves to the new top page,
            // or back to the tab when none remain.
            playlistBackStack.removeAll { playlist ->
                val isArtist = playlist.creator == "Artist" || playlist.id.startsWith("artist_")
                val isSuggested = playlist.songs.isEmpty() || playlist.songs.all { it.id.startsWith("online_rss_") || it.id.startsWith("online_") }
                if (isArtist && !isSuggested && playlist.title != "Unknown Artist" && playlist.id != "artist_Unknown_Artist") {
                    // A page is removed only when neither its title nor its id matches. For
                    // example, an artist renamed but keeping its id keeps its page.
                    latestDynamicArtists.none { it.name.equals(playlist.title, ignoreCase = true) || it.id == playlist.id }
                } else false
            }
        }
    }

    // Builds an artist page from the first repository artist whose name matches
    // case-insensitively; an unknown name does nothing. The Unknown Artist page gets an empty
    // description.
    val onArtistClickLambda = { artistName: String ->
        val targetArtist = MusicRepository.getArtists().firstOrNull { it.name.equals(artistName, ignoreCase = true) }
        if (targetArtist != null) {
            // The page uses the repository artist's id, so the pruning effect can match it by id
            // even if the title differs only in case.
            val dynamicArtistPlaylist = Playlist(
                id = targetArtist.id,
                title = targetArtist.name,
                description = if (targetArtist.name.equals("Unknown Artist", ignoreCase = true)) "" else "Artist Discography",
                coverArtUrl = targetArtist.imageUrl,
                songs = targetArtist.songs,
                creator = "Artist"
            )
            // Set before pushing so the library shows the artists chip once this page is popped.
            librarySelectedChip = "Artists"
            // Each click pushes a new page, even when that artist is already on top.
            playlistBackStack.add(dynamicArtistPlaylist)
        }
    }

    // The source is looked up by id first, then by case-insensitive title. If neither matches, the
    // click does nothing.
    val onSourceClickLambda = { sourceTitle: String, sourceType: String ->
        val matchedPlaylist = MusicRepository.getPlaylistById(sourceTitle) 
            ?: MusicRepository.getAllPlaylists().firstOrNull { it.title.equals(sourceTitle, ignoreCase = true) }

        if (matchedPlaylist != null) {
            // An explicit ARTIST source type or an artist-shaped playlist switches the library
            // chip, so returning to the library lands on the artists list.
            if (sourceType == "ARTIST" || matchedPlaylist.creator == "Artist" || matchedPlaylist.id.startsWith("artist_")) {
                librarySelectedChip = "Artists"
            }
            // This lambda does not close the full-screen player, so the dialog stays open over the
            // pushed page.
            playlistBackStack.add(matchedPlaylist)
        }
    }

    // Media and Notification permissions launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    // Keyed on Unit, so auto-sync and the permission request run once when this screen enters
    // composition, not on recomposition.
    LaunchedEffect(Unit) {
        // Both steps share one coroutine, so the permission prompt appears only after this call
        // returns.
        CloudBackupManager.checkAndRunAutoSync(context.applicationContext)

        val permissionsToRequest = mutableListOf<String>()
        // From Android 13, audio access is READ_MEDIA_AUDIO and notifications need
        // POST_NOTIFICATIONS at runtime; older versions use READ_EXTERNAL_STORAGE. The list is
        // never empty, so the launch always runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (permissionsToRequest.isNotEmpty()) {
            // The result callback is empty, so a denied permission is not acted on by this screen.
            permissionLauncher.launch(permissionsToRequest.toTypedArray())
        }
    }

    // Enabled only while there is something to undo; on the home tab with nothing open, back falls
    // through to the system. Settings closes first, then one detail page pops, and only then does
    // the tab reset to home.
    BackHandler(enabled = playlistBackStack.isNotEmpty() || isSettingsOpen || currentScreen != NavigationScreen.HOME) {
        when {
            isSettingsOpen -> isSettingsOpen = false
            // Only the top page is popped. For example, a stack of three pages needs three presses
            // before the tab resets to home.
            playlistBackStack.isNotEmpty() -> playlistBackStack.removeAt(playlistBackStack.lastIndex)
            else -> currentScreen = NavigationScreen.HOME
        }
    }

    // Scaffold applies no window insets to its content
    val zeroInsets = WindowInsets(0, 0, 0, 0)

    // innerPadding reflects the bottom bar's height. Detail and tab content apply it, while
    // settings skips it.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            AnimatedVisibility(
                visible = !isSettingsOpen,
                enter = slideInVertically(animationSpec = tween(280)) { fullHeight -> fullHeight } + fadeIn(),
                exit = slideOutVertically(animationSpec = tween(280)) { fullHeight -> fullHeight } + fadeOut()
            ) {
                // The mini player and nav bar share one column, so the settings slide moves both
                // by the column's full height over 280 ms.
                Column(modifier = Modifier.background(spotifyBlack)) {
                    // The mini player only takes space above the nav bar while a song is loaded.
                    if (playbackState.currentSong != null) {
                        // Uses the same artist lambda as the full-screen player, so an artist tap
                        // here pushes a page and switches the library chip.
                        MiniPlayer(
                            playbackState = playbackState,
                            onPlayPauseClick = { PlaybackManager.playPause() },
                            onLikeClick = { PlaybackManager.toggleLikeCurrentSong() },
                            onClick = { isFullScreenPlayerVisible = true },
                            onArtistClick = onArtistClickLambda
                        )
                    }
                    // Switching tabs discards every open detail page, so back from a new tab never
                    // returns into another tab's pages.
                    BottomNavBar(
                        currentScreen = currentScreen,
                        onScreenSelected = { screen -> 
                            playlistBackStack.clear()
                            currentScreen = screen 
                        }
                    )
                }
            }
        },
        containerColor = spotifyBlack,
        contentWindowInsets = zeroInsets
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().background(spotifyBlack)) {
            
            // Keyed on the top of the back stack rather than the list itself, so pushing or
            // popping a page yields a new state and a new transition. The order matches the back
            // handler: settings covers a detail page, which covers the tab.
            val viewState = remember(isSettingsOpen, playlistBackStack.lastOrNull(), currentScreen) {
                when {
                    isSettingsOpen -> ScreenState.Settings
                    playlistBackStack.isNotEmpty() -> ScreenState.PlaylistDetail(playlistBackStack.last())
                    else -> ScreenState.MainTab(currentScreen)
                }
            }

            // Every transition lasts 280 ms, matching the bottom bar's slide.
            AnimatedContent(
                targetState = viewState,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    val isTargetSettingsOrDetail = targetState is ScreenState.Settings || targetState is ScreenState.PlaylistDetail
                    val isInitialSettingsOrDetail = initialState is ScreenState.Settings || initialState is ScreenState.PlaylistDetail

                    when {
                        // Settings and detail pages slide in from the full right edge while the
                        // screen under them only fades; leaving them reverses this.
                        isTargetSettingsOrDetail -> {
                            // Popping from two detail pages to one still targets a detail state.
                            // The lower page slides in from the right again instead of the top
                            // page sliding out.
                            slideInHorizontally(animationSpec = tween(280)) { width -> width } + fadeIn(animationSpec = tween(280)) togetherWith
                                    fadeOut(animationSpec = tween(280))
                        }
                        isInitialSettingsOrDetail -> {
                            // Reached only when leaving settings or a detail page for a tab, such
                            // as popping the last page. Closing settings over a detail page takes
                            // the first branch instead.
                            fadeIn(animationSpec = tween(280)) togetherWith
                                    slideOutHorizontally(animationSpec = tween(280)) { width -> width } + fadeOut(animationSpec = tween(280))
                        }
                        else -> {
                            // Tab direction comes from enum ordinal, falling back to 0 if either
                            // side is not a tab. A target with an equal or higher ordinal enters
                            // from the right by half its width while the old tab leaves left by
                            // half.
                            val initialTab = (initialState as? ScreenState.MainTab)?.tab?.ordinal ?: 0
                            val targetTab = (targetState as? ScreenState.MainTab)?.tab?.ordinal ?: 0
                            // Example: going from ordinal 0 to ordinal 2, targetTab >= initialTab,
                            // so the new tab enters from +width/2 and the old one leaves toward
                            // -width/2.
                            if (targetTab >= initialTab) {
                                slideInHorizontally(animationSpec = tween(280)) { width -> width / 2 } + fadeIn(animationSpec = tween(280)) togetherWith
                                        slideOutHorizontally(animationSpec = tween(280)) { width -> -width / 2 } + fadeOut(animationSpec = tween(280))
                            } else {
                                // Going to a lower ordinal mirrors this: the new tab enters from
                                // the left half and the old one leaves to the right.
                                slideInHorizontally(animationSpec = tween(280)) { width -> -width / 2 } + fadeIn(animationSpec = tween(280)) togetherWith
                                        slideOutHorizontally(animationSpec = tween(280)) { width -> width / 2 } + fadeOut(animationSpec = tween(280))
                            }
                        }
                    }
                },
                label = "ScreenSwipeTransition"
            ) { state ->
                when (state) {
                    is ScreenState.Settings -> {
                        // No innerPadding here, since the bottom bar is hidden while settings is
                        // open.
                        Box(modifier = Modifier.fillMaxSize().background(spotifyBlack), contentAlignment = Alignment.TopStart) {
                            SettingsScreen(onBackClick = { isSettingsOpen = false })
                        }
                    }
                    is ScreenState.PlaylistDetail -> {
                        // Uses the state's own playlist rather than the live stack top, so a page
                        // animating out keeps showing its own content.
                        val activePlaylist = state.playlist
                        // Same artist rule as the chip logic: creator "Artist" or an id starting
                        // "artist_" counts as an artist source; everything else is reported as a
                        // playlist.
                        val sType = if (activePlaylist.creator == "Artist" || activePlaylist.id.startsWith("artist_")) "ARTIST" else "PLAYLIST"
                        // padding(innerPadding) keeps the page clear of the mini player and nav
                        // bar.
                        Box(modifier = Modifier.fillMaxSize().padding(innerPadding).background(spotifyBlack), contentAlignment = Alignment.TopStart) {
                            // Every play call from this page passes its title, type and id as the
                            // playback source.
                            PlaylistDetailScreen(
                                playlist = activePlaylist,
                                onBackClick = { if (playlistBackStack.isNotEmpty()) playlistBackStack.removeAt(playlistBackStack.lastIndex) },
                                onSongSelect = { song, list -> PlaybackManager.playSong(song, list, activePlaylist.title, sType, activePlaylist.id) },
                                onPlayAllClick = {
                                    if (activePlaylist.songs.isNotEmpty()) {
                                        // With shuffle on, playback starts at a random song of the
                                        // list; otherwise at the first. The empty check above
                                        // guards both, since random() and first() throw on an
                                        // empty list.
                                        if (playbackState.isShuffleOn) {
                                            // A new random start song is picked on each press, and
                                            // the whole list is still passed as the queue.
                                            val randomSong = activePlaylist.songs.random()
                                            PlaybackManager.playSong(randomSong, activePlaylist.songs, activePlaylist.title, sType, activePlaylist.id)
                                        } else {
                                            val firstSong = activePlaylist.songs.first()
                                            PlaybackManager.playSong(firstSong, activePlaylist.songs, activePlaylist.title, sType, activePlaylist.id)
                                        }
                                    }
                                }
                            )
                        }
                    }
                    is ScreenState.MainTab -> {
                        Box(modifier = Modifier.fillMaxSize().padding(innerPadding).background(spotifyBlack), contentAlignment = Alignment.TopStart) {
                            when (state.tab) {
                                NavigationScreen.HOME -> {
                                    // Songs played from Home, Search and Library get fixed source
                                    // labels, type PLAYLIST and no playlist id.
                                    HomeScreen(
                                        onSongSelect = { song, listVal -> PlaybackManager.playSong(song, listVal, "Home Discover", sourceType = "PLAYLIST") },
                                        onPlaylistSelect = { playlist -> playlistBackStack.add(playlist) },
                                        onSettingsClick = { isSettingsOpen = true },
                                        listState = homeListState
                                    )
                                }
                                NavigationScreen.SEARCH -> {
                                    // Unlike Home and Library, Search receives no list state from
                                    // here.
                                    SearchScreen(onSongClicked = { song, listVal -> PlaybackManager.playSong(song, listVal, "Search Results", sourceType = "PLAYLIST") })
                                }
                                NavigationScreen.LIBRARY -> {
                                    // The chip and both list states live above AnimatedContent
                                    // because this tab's content leaves composition when another
                                    // tab or a page is shown.
                                    LibraryScreen(
                                        onSongSelect = { song, listVal -> PlaybackManager.playSong(song, listVal, "Your Library", sourceType = "PLAYLIST") },
                                        onPlaylistSelect = { playlist -> 
                                            if (playlist.id.startsWith("artist_") || playlist.creator == "Artist") {
                                                // The chip is switched before the push, using the
                                                // same artist test as the source lambda.
                                                librarySelectedChip = "Artists"
                                            }
                                            playlistBackStack.add(playlist) 
                                        },
                                        selectedChip = librarySelectedChip,
                                        onChipSelected = { chip -> librarySelectedChip = chip },
                                        playlistsListState = libraryPlaylistsListState,
                                        artistsListState = libraryArtistsListState
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed outside the Scaffold so it overlays both the content and the bottom bar.
    FullScreenPlayerDialog(
        isVisible = isFullScreenPlayerVisible,
        state = playbackState,
        onDismissRequest = { isFullScreenPlayerVisible = false },
        onPlayPauseToggled = { PlaybackManager.playPause() },
        onSeek = { ms -> PlaybackManager.seekTo(ms) },
        onSkipNextClicked = { PlaybackManager.skipToNext() },
        onSkipPrevClicked = { PlaybackManager.skipToPrevious() },
        onShuffleToggled = { PlaybackManager.toggleShuffle() },
        onRepeatToggled = { PlaybackManager.toggleRepeat() },
        onLikeToggled = { PlaybackManager.toggleLikeCurrentSong() },
        onArtistClicked = onArtistClickLambda,
        onSourceClicked = onSourceClickLambda,
        onDownloadRequested = { metadata: TrackMetadata ->
            // Close the full screen player before starting the download flow
            isFullScreenPlayerVisible = false
            
            val pendingMetadata = PendingTrackMetadata(
                title = metadata.title,
                artist = metadata.artist,
                album = metadata.album,
                artworkUrl600 = metadata.artworkUrl
            )
            downloadViewModel.onItunesDownloadClicked(pendingMetadata)
        }
    )
}
