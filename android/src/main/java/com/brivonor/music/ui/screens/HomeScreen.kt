/*
 * Builds the home screen from repository and suggestion flows: library songs, playlists, recent
 * IDs and suggested artists and mixes are collected as state and turned into a greeting header, a
 * quick-access playlist grid, a "Jump back in" song row and two suggestion rows, all inside one
 * LazyColumn. Taps are not handled here; they go back to the caller through onSongSelect and
 * onPlaylistSelect. One effect, keyed on the online-suggestions setting, the refresh interval and
 * whether both suggestion sections have content, decides whether to fetch fresh suggestions or
 * erase the saved ones. The smaller composables below are the header and card pieces the rows
 * reuse.
 */
package com.brivonor.music.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.data.manager.ArtistSuggestionsManager
import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.components.PlaylistCoverArt
import com.brivonor.music.ui.components.SongCoverArt
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * The default list state is created through rememberSaveable with LazyListState.Saver, so the
 * scroll position survives configuration changes; a caller can pass its own state to keep the
 * position across navigation as well.
 */
@Composable
fun HomeScreen(
    onSongSelect: (Song, List<Song>) -> Unit,
    onPlaylistSelect: (Playlist) -> Unit,
    onSettingsClick: () -> Unit = {},

    listState: LazyListState = rememberSaveable(saver = LazyListState.Saver) { LazyListState(0, 0) }
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val songs by MusicRepository.songs.collectAsState()
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    // getAllPlaylists and getLikedSongs read from the repository directly rather than from the
    // collected values, so the remember keys only decide when these lists are rebuilt.
    val allPlaylists = remember(songs, customPlaylists) { MusicRepository.getAllPlaylists() }
    val likedSongs = remember(songs) { MusicRepository.getLikedSongs() }

    val suggestedArtistsMap by ArtistSuggestionsManager.suggestedArtistsState.collectAsState()
    
    // Prefer artists that are popular or come with online songs; fall back to all suggested artists
    val suggestedPopularArtists = remember(suggestedArtistsMap) {
        // For example, a map holding "popular_a" and a local artist with no "online_rss_" songs
        // yields only "popular_a"; if neither artist matched, both would be shown.
        val realPopular = suggestedArtistsMap.values.filter { artist ->
            artist.id.startsWith("popular_") || artist.songs.any { it.id.startsWith("online_rss_") }
        }
        realPopular.ifEmpty { suggestedArtistsMap.values.toList() }
    }
    val suggestedFeaturedMixes by ArtistSuggestionsManager.featuredMixesState.collectAsState()

    // Keyed on Unit, so this runs once each time the screen enters composition; the returned
    // values are discarded, and only the calls' side effects matter here.
    LaunchedEffect(Unit) {
        CloudBackupManager.isOnlineSuggestionsEnabled(context)
        CloudBackupManager.isEnhancePlaylistsEnabled(context)
    }

    val isOnlineEnabled by CloudBackupManager.onlineSuggestionsEnabledFlow.collectAsState()
    val refreshHours by CloudBackupManager.suggestionsRefreshHoursFlow.collectAsState()
    // True only when both suggestion lists are non-empty; as a key of the next effect it restarts
    // that effect when it flips, for instance when a fetch fills the second list.
    val hasCategories = suggestedPopularArtists.isNotEmpty() && suggestedFeaturedMixes.isNotEmpty()

    // Any key change cancels and restarts this block, and init runs again on every restart.
    LaunchedEffect(isOnlineEnabled, refreshHours, hasCategories) {
        ArtistSuggestionsManager.init(context)
        
        val isOnline = CloudBackupManager.isNetworkAvailable(context)
        if (isOnlineEnabled && isOnline) {
            // Refresh in the background only when the cache is stale or a section is empty
            if (!ArtistSuggestionsManager.hasValidCache(context, refreshHours) || !hasCategories) {
                // The fetch runs in the screen's coroutine scope rather than the effect's own, so
                // a key change that restarts the effect does not cancel a fetch already in flight.
                coroutineScope.launch {
                    ArtistSuggestionsManager.fetchFreshLiveSuggestions(context)
                }
            }
        } else {
            // Reached when suggestions are turned off and also when the network is unavailable, so
            // going offline also erases the saved suggestions.
            ArtistSuggestionsManager.eraseSavedArtistSuggestions(context)
        }
    }

    // Read again on every recomposition using the device's default time zone; hour 12 gives "Good
    // afternoon" and hour 18 gives "Good evening".
    val calendar = Calendar.getInstance()
    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    val baseGreeting = when (hour) {
        in 0..11 -> "Good morning"
        in 12..17 -> "Good afternoon"
        else -> "Good evening"
    }

    // Remembered with no keys, so a name changed elsewhere only appears once the screen leaves and
    // re-enters composition.
    val userFirstName = remember { CloudBackupManager.getUserFirstName(context) }
    val greetingText = if (!userFirstName.isNullOrBlank()) {
        "$baseGreeting $userFirstName"
    } else {
        baseGreeting
    }
    // The status-bar inset is added to the list's top padding so the header is not drawn under the
    // status bar; the 120dp bottom padding leaves empty space after the last row.
    val safeDrawingPadding = WindowInsets.statusBars.asPaddingValues()

    // The gradient is a background of the LazyColumn itself, so it stays fixed behind the viewport
    // while items scroll; endY is in pixels, not dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0F3822), // dark green header glow
                        Color(0xFF1E3A2B), // body gradient start
                        spotifyBlack,
                        spotifyBlack
                    ),
                    startY = 0f,
                    endY = 1200f
                )
            ),
        state = listState,
        contentPadding = PaddingValues(
            top = safeDrawingPadding.calculateTopPadding() + 8.dp,
            bottom = 120.dp
        )
    ) {
        // Custom Top Header
        item {
            val totalLength = greetingText.length
            // The size shrinks as the greeting gets longer: "Good morning" alone is 12 characters
            // and gets 28sp, while "Good evening" plus a six-letter name is 19 characters and gets
            // 24sp.
            val customizedFontSize = when {
                totalLength <= 14 -> 28.sp
                totalLength <= 20 -> 24.sp
                totalLength <= 26 -> 20.sp
                else -> 17.sp
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the greeting take whatever width the settings button leaves;
                // with no maxLines, long text wraps instead of pushing the button off screen.
                Text(
                    text = greetingText,
                    modifier = Modifier.weight(1f),
                    color = spotifyWhite,
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = customizedFontSize,
                        fontWeight = FontWeight.Bold
                    )
                )
                IconButton(onClick = onSettingsClick) {
                    Icon(
                        Icons.Filled.Settings,
                        contentDescription = "Settings"
                    )
                }
            }
        }

        // Quick access grid of recently played playlists, filled up to four entries
        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                val recentIds by MusicRepository.recentPlaylistIds.collectAsState()
                // Recent IDs are walked in order: "liked_songs" becomes a playlist built from
                // likedSongs when that list is non-empty, other IDs are looked up in allPlaylists,
                // and unknown or repeated IDs are skipped. Liked Songs is then added if there is
                // room, and the rest is filled from allPlaylists in order. For example, recentIds
                // [p2, liked_songs, p2] with three liked songs gives [p2, Liked Songs], then p1
                // and p3 are added to reach four.
                val recentPlaylists = remember(allPlaylists, likedSongs, recentIds) {
                    val list = mutableListOf<Playlist>()
                    for (id in recentIds) {
                        if (id == "liked_songs" && likedSongs.isNotEmpty()) {
                            list.add(Playlist("liked_songs", "Liked Songs", "${likedSongs.size} favorite tracks", "", songs = likedSongs, creator = "You"))
                        } else {
                            val p = allPlaylists.find { it.id == id }
                            if (p != null && list.none { it.id == p.id }) {
                                list.add(p)
                            }
                        }
                    }
                    if (list.size < 4 && likedSongs.isNotEmpty() && list.none { it.id == "liked_songs" }) {
                        list.add(Playlist("liked_songs", "Liked Songs", "${likedSongs.size} favorite tracks", "", songs = likedSongs, creator = "You"))
                    }
                    for (p in allPlaylists) {
                        if (list.size < 4 && list.none { it.id == p.id }) {
                            list.add(p)
                        }
                    }
                    // The first loop has no size check, so take(4) is what caps a long recent
                    // history.
                    list.take(4)
                }
                
                // Cards are laid out two per row; with three playlists the rows are [0, 1] and [2,
                // spacer], and the weighted Spacer keeps the lone card at half width.
                for (i in recentPlaylists.indices step 2) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            ,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        QuickGridCard(
                            playlist = recentPlaylists[i],
                            onClick = { onPlaylistSelect(recentPlaylists[i]) },
                            modifier = Modifier.weight(1f)
                        )
                        if (i + 1 < recentPlaylists.size) {
                            QuickGridCard(
                                playlist = recentPlaylists[i + 1],
                                onClick = { onPlaylistSelect(recentPlaylists[i + 1]) },
                                modifier = Modifier.weight(1f)
                            )
                        } else {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }

        // Recently played songs, topped up with library songs to ten entries
        if (songs.isNotEmpty()) {
            item {
                val recentSongIds by MusicRepository.recentSongIds.collectAsState()
                // Recently played IDs are mapped to library songs in order, skipping missing and
                // repeated ones, then topped up with library songs in library order. For example,
                // 3 recent songs in a 20-song library give those 3 plus the first 7 others.
                // take(10) also caps a recent list longer than ten.
                val jumpBackInSongs = remember(songs, recentSongIds) {
                    val list = mutableListOf<Song>()
                    for (id in recentSongIds) {
                        val song = songs.find { it.id == id }
                        if (song != null && list.none { it.id == song.id }) {
                            list.add(song)
                        }
                    }
                    for (song in songs) {
                        if (list.size < 10 && list.none { it.id == song.id }) {
                            list.add(song)
                        }
                    }
                    list.take(10)
                }

                SectionHeader("Jump back in")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The whole row is passed along with the tapped song, so the caller gets the
                    // visible list as the playback context.
                    items(jumpBackInSongs) { song ->
                        SongMediaCard(song = song, onClick = { onSongSelect(song, jumpBackInSongs) })
                    }
                }
            }
        }

        item {
            SectionHeader("Popular Artists")
            // The target state is only a Boolean, so the fade runs when switching between
            // placeholders and real content, not when the artist list changes while non-empty.
            AnimatedContent(
                targetState = suggestedPopularArtists.isNotEmpty(),
                transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(200)) },
                label = "PopularArtistsAnimation"
            ) { hasArtists ->
                if (hasArtists) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Keying on artist.id keeps item identity stable across refreshes; LazyRow
                        // requires these IDs to be unique within the list. The wrapper Playlist is
                        // rebuilt on each composition, with "Artist" as its description.
                        items(suggestedPopularArtists, key = { it.id }) { artist ->
                            val artistPlaylist = Playlist(artist.id, artist.name, "Artist", "", songs = artist.songs)
                            PlaylistMediaCard(playlist = artistPlaylist, onClick = { onPlaylistSelect(artistPlaylist) })
                        }
                    }
                } else {
                    // Placeholders while suggestions are loading
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The placeholder boxes use the same 140dp rounded square as a card's
                        // cover, so the row keeps roughly the same shape while loading.
                        items(5) {
                            Box(
                                modifier = Modifier
                                    .size(140.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(spotifyCardGray)
                            )
                        }
                    }
                }
            }
        }

        item {
            SectionHeader("Made for You")
            AnimatedContent(
                targetState = suggestedFeaturedMixes.isNotEmpty(),
                transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(200)) },
                label = "MadeForYouAnimation"
            ) { hasMixes ->
                if (hasMixes) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Mixes are already Playlist objects and are passed through unchanged; as
                        // with artists, their IDs must be unique within the row.
                        items(suggestedFeaturedMixes, key = { it.id }) { mix ->
                            PlaylistMediaCard(playlist = mix, onClick = { onPlaylistSelect(mix) })
                        }
                    }
                } else {
                    // Placeholders while mixes are loading
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        items(4) {
                            Box(
                                modifier = Modifier
                                    .size(140.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(spotifyCardGray)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A compact 56dp-high tile: the cover art at 56dp fills the tile height, and the title takes the
 * remaining width.
 */
@Composable
fun QuickGridCard(
    playlist: Playlist,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before clickable, so the touch ripple is confined to the rounded corners.
    Surface(
        color = spotifyCardGray,
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable { onClick() },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlaylistCoverArt(
                playlist = playlist,
                modifier = Modifier.size(56.dp),
                iconSize = 24.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The title is kept to one line and ellipsized, so every tile in the grid stays 56dp
            // high whatever the title length.
            Text(
                text = playlist.title,
                modifier = Modifier.padding(end = 8.dp),
                style = MaterialTheme.typography.titleSmall.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                ),
                color = spotifyWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The 24dp top padding also serves as the gap between sections, since the rows themselves add no
 * vertical spacing.
 */
@Composable
fun SectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 12.dp),
        color = spotifyWhite
    )
}

/**
 * The fixed 140dp width makes both text lines ellipsize at the cover's width instead of stretching
 * the card.
 */
@Composable
fun SongMediaCard(song: Song, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(140.dp)
            .clickable { onClick() }
    ) {
        Box(
            modifier = Modifier
                .size(140.dp)
                .clip(RoundedCornerShape(8.dp))
        ) {
            SongCoverArt(
                coverArtUrl = song.coverArtUrl,
                title = song.title,
                modifier = Modifier.fillMaxSize()
            )
            // The green play badge is drawn over the bottom-end corner of the cover; it has no
            // click handler of its own, so a tap anywhere on the card runs the same onClick.
            Box(
                modifier = Modifier
                    .padding(8.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(spotifyGreen)
                    .align(Alignment.BottomEnd),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "Play",
                    modifier = Modifier.size(20.dp),
                    tint = spotifyBlack
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = song.title,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = spotifyWhite
        )
        // Artist and album are joined with a bullet and may take two lines before being cut off.
        Text(
            text = "${song.artist} • ${song.album}",
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = spotifySubtextGray
        )
    }
}

/**
 * Used for both suggested artists and mixes; the second line shows the playlist description, which
 * is "Artist" for the artist cards built above.
 */
@Composable
fun PlaylistMediaCard(playlist: Playlist, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(140.dp)
            .clickable { onClick() }
    ) {
        PlaylistCoverArt(
            playlist = playlist,
            modifier = Modifier
                .size(140.dp)
                .clip(RoundedCornerShape(8.dp)),
            iconSize = 36.dp
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = playlist.title,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = spotifyWhite
        )
        Text(
            text = playlist.description,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = spotifySubtextGray
        )
    }
}
