/*
 * Shows one playlist's songs on a scrolling screen, driven by flows from MusicViewModel rather
 * than by the passed-in playlist. Launched effects react to the current playlist, current song and
 * favorite state. They update the dynamic palette and ask the view model to fetch songs, and each
 * branch targets a specific playlist ID. Rows from getDelicatePlaylists become Song objects,
 * enriched from the Last.fm cache when an entry exists. Those songs then feed stat prefetching,
 * per-song repetition thresholds and a LazyColumn. The list ends in a button that fetches more of
 * the artist's songs on the IO dispatcher and appends up to three unseen ones to
 * PlaylistSongsCache.
 */
package com.brivonor.music.ui.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.brivonor.music.data.model.Likes
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.ui.theme.SpotifyBackground
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Playlist data shown here comes from viewModel.currentPlaylist. It can be null, so every use
 * below goes through a safe call or let, and text falls back to an empty string.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class, ExperimentalGlideComposeApi::class)
@Composable
fun PlaylistDetailScreen(
    playlist: Playlist,
    onBackClick: () -> Unit,
    viewModel: MusicViewModel = hiltViewModel()
) {
    // currentSong is read directly rather than collected; its album is one of the keys of the
    // third LaunchedEffect below.
    val currentSong = viewModel.currentSong
    val repeatMode = viewModel.repeatMode
    val isShuffled = viewModel.isShuffled
    // isFavorite starts as false until the flow emits, so the favorites branch for "the-overflow"
    // cannot run on first composition.
    val isFavorite by viewModel.isCurrentSongFavorite.collectAsState(initial = false)
    val context = LocalContext.current
    val playlistSongs by viewModel.playlistSongs.collectAsState()
    val artistPlaylists by viewModel.artistPlaylists.collectAsState()
    val updatedPlaylist by viewModel.currentPlaylist.collectAsState()
    val scope = rememberCoroutineScope()

    // Set dynamic palette from playlist thumbnail
    LaunchedEffect(updatedPlaylist) {
        updatedPlaylist?.let { pl ->
            // Use the local drawable if there is one
            val drawableId = com.brivonor.music.utils.ImageUtils.getLocalDrawableId(pl.image, context)
            // A non-zero resource ID selects the local-drawable overload of updateDynamicPalette;
            // 0 means no local drawable, and the image string is passed instead.
            if (drawableId != 0) {
                viewModel.updateDynamicPalette(drawableId, context)
            } else {
                viewModel.updateDynamicPalette(pl.image)
            }
        }
    }

    // Initial fetch of songs if empty
    LaunchedEffect(updatedPlaylist?.id) {
        updatedPlaylist?.let { pl ->
            if (pl.id == "hindi-popular-mix") {
                viewModel.fetchHindiPopularMixSongs(context)
            } else if (pl.songs.isEmpty()) {
                viewModel.fetchPlaylistSongs(pl.id, pl.title)
            }
        }
    }

    // Fetch the full song list
    LaunchedEffect(updatedPlaylist, currentSong?.album, isFavorite) {
        updatedPlaylist?.let { pl ->
            if (pl.id == "the-overflow" && isFavorite) {
                viewModel.fetchPlaylistSongs("the-overflow-favorites", pl.title)
            } else if (pl.id == "the-flow") {
                val album = currentSong?.album
                if (album != null) {
                    viewModel.fetchPlaylistSongs("the-flow-$album", "The Flow - $album")
                }
            } else if (pl.artistId != null) {
                viewModel.fetchAllArtistSongs(pl.artistId, pl.title)
            }
        }
    }

    // Recomputed whenever the artist playlists, the fetched songs or the current playlist change.
    val delicatePlaylists = remember(artistPlaylists, playlistSongs, updatedPlaylist) { getDelicatePlaylists(artistPlaylists, playlistSongs, updatedPlaylist) }
    // Keyed only on delicatePlaylists, so Last.fm data is read from the cache at that moment. A
    // Last.fm result that arrives later is not picked up until delicatePlaylists changes again.
    val displayPlaylistSongs = remember(delicatePlaylists) {
        delicatePlaylists.amap {
            // A non-null cache hit selects the first constructor, which adds the Last.fm URL, art
            // and count; otherwise the second constructor keeps only the row's own fields.
            val lastFmSong = viewModel.lastFmViewModel.getSong(it.sId)
            if (lastFmSong != null) Song(
                id = it.sId,
                title = it.sTitle,
                artist = it.sArtists.joinToString(", ") { it.name },
                artistId = it.sArtists.firstOrNull()?.id ?: "",
                albumId = it.sAlbum?.id ?: "",
                album = it.sAlbum?.name ?: "",
                thumbnail = it.sThumb,
                audioUrl = it.sAudioUrl.takeIf { url -> url.isNotEmpty() } ?: "https://media.example/audio/${it.sId}-192.aac",
                duration = lastFmSong.duration ?: it.duration,
                lastfmUrl = lastFmSong.url ?: "",
                lastfmThumb = lastFmSong.art,
                likes = Likes(lastfmCount = lastFmSong.nowPlaying ?: 0),
                canvas_url = it.canvas_url ?: ""
            ) else Song(
                id = it.sId,
                title = it.sTitle,
                artist = it.sArtists.joinToString(", ") { it.name },
                artistId = it.sArtists.firstOrNull()?.id ?: "",
                albumId = it.sAlbum?.id ?: "",
                album = it.sAlbum?.name ?: "",
                thumbnail = it.sThumb,
                audioUrl = it.sAudioUrl.takeIf { url -> url.isNotEmpty() } ?: "https://media.example/audio/${it.sId}-192.aac",
                duration = it.duration,
                canvas_url = it.canvas_url ?: ""
            )
        }
    }

    // Stable key built from the song IDs
    val songIdsString = remember(displayPlaylistSongs) {
        // Sorting makes the key independent of order: [b, a] and [a, b] both give "a,b".
        derivedStateOf { displayPlaylistSongs.map { it.id }.sorted().joinToString(",") }
    }
    
    // Prefetching reruns only when the set of song IDs changes, not when songs are reordered or
    // their other fields change.
    LaunchedEffect(songIdsString.value) {
        viewModel.lastFmViewModel.prefetchStats(displayPlaylistSongs)
        viewModel.lastFmViewModel.prefetchTrackInfo(displayPlaylistSongs)
    }

    // Thresholds persist across recompositions and are shared by HeaderItem and every SongCard,
    // which read the same map.
    val repetitionsMap = remember(context) { mutableStateMapOf<String, Int>() }

    // Thresholds are loaded only for "the-overflow". Each callback writes one entry keyed by song
    // ID, so rows update one by one as results arrive.
    LaunchedEffect(updatedPlaylist?.id, displayPlaylistSongs) {
        if (updatedPlaylist?.id == "the-overflow") {
            displayPlaylistSongs.forEach { song ->
                com.brivonor.music.utils.PlayRepetitionManager.getMinRepetitionThreshold(context, song.id) { threshold ->
                    repetitionsMap[song.id] = threshold
                }
            }
        }
    }


    // True only for the two "popular" IDs, and it hides the album on each song card.
    val isPopularArtistPage = updatedPlaylist?.let { it.id == "the-popular" || it.id == "the-popular-artist" } == true
    Scaffold(
        containerColor = SpotifyBackground,
        topBar = {
            SongDetailTopAppBar(
                title = updatedPlaylist?.title ?: "",
                subtitle = updatedPlaylist?.subtitle ?: "",
                description = updatedPlaylist?.description,
                onBackClick = onBackClick
            )
        },
        content = { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                contentPadding = PaddingValues(bottom = 80.dp)
            ) {
                item {
                    // Playlist Header Image
                    HeaderItem(repetitionsMap = repetitionsMap,
                        updatedPlaylist = updatedPlaylist,
                        viewModel = viewModel
                    )
                }

                // Compose requires unique keys, so displayPlaylistSongs must not hold two songs
                // with the same ID. Tapping a row passes the whole displayed list to playSong
                // along with the chosen song.
                items(
                    items = displayPlaylistSongs,
                    key = { song -> song.id }
                ) { song ->
                    SongCard(repetitionsMap = repetitionsMap,
                        song = song,
                        showAlbum = !isPopularArtistPage,
                        onSongClick = { viewModel.playSong(song, displayPlaylistSongs) },
                        viewModel = viewModel
                    )
                }

                // isFetchingMore lives inside this item's composition, and it drives the
                // animations, the spinner and the click guard.
                item {
                    // "Load 3 More Songs" button
                    var isFetchingMore by remember { mutableStateOf(false) }
                    // The arrow turns to 180 degrees while fetching and springs back to 0 when the
                    // flag clears.
                    val rotationAngle by animateFloatAsState(
                        targetValue = if (isFetchingMore) 180f else 0f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        ),
                        label = "ArrowRotation"
                    )
                    val buttonScale by animateFloatAsState(
                        targetValue = if (isFetchingMore) 1.15f else 1.0f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        ),
                        label = "ButtonScale"
                    )
                    
                    // The lambda is rebuilt when its inputs change, so it captures the current
                    // list and playlist. The flag check stops a second launch while one fetch is
                    // still running.
                    val triggerFetch = remember(scope, displayPlaylistSongs, updatedPlaylist, isPopularArtistPage, context) {
                        {
                            if (!isFetchingMore) {
                                isFetchingMore = true
                                scope.launch {
                                    // The existing IDs are captured before the network call, so
                                    // songs already on screen can be filtered out afterwards.
                                    val existingIdsSet = displayPlaylistSongs.map { it.id }.toSet()
                                    
                                    // Both network calls run off the main thread. Any exception
                                    // yields an empty list, so the flag reset below still runs.
                                    val additionalSongs = withContext(Dispatchers.IO) {
                                    try {
                                        // Fetch the Artist ID associated with this playlist
                                        var artistId = updatedPlaylist?.artistId
                                        // When the playlist has no artist ID, the first featured
                                        // artist's name is searched, and the first result's ID is
                                        // used. If nothing is found, the ID becomes "" and the
                                        // fetch returns nothing.
                                        if (artistId.isNullOrEmpty()) {
                                            // Fallback to searching featured artists if a virtual/composed ID
                                            val artist = updatedPlaylist?.featuredArtists?.firstOrNull()
                                            if (artist != null) {
                                                val searchRes = com.brivonor.music.data.remote.JioSaavnRetrofitClient.instance.searchArtists(artist.name)
                                                artistId = searchRes.data.results.firstOrNull()?.id ?: ""
                                            }
                                        }
                                        
                                        // Without an artist ID there is nothing to fetch, so the
                                        // result is an empty list.
                                        if (!artistId.isNullOrEmpty()) {
                                            val moreArtistRes = com.brivonor.music.data.remote.JioSaavnRetrofitClient.instance.getMoreArtistSongs(artistId)
                                            moreArtistRes.data.songs?.map { dto ->
                                                val lastFmSong = com.brivonor.music.data.remote.LastFmAudioClient.getSongStats(dto.id)
                                                val lastFmThumb = lastFmSong?.art
                                                // The thumbnail prefers Last.fm art. Otherwise it
                                                // upgrades the last image link, using artist artwork
                                                // on popular pages and song artwork elsewhere. A
                                                // duration of 0 or less becomes 210.
                                                Song(
                                                    id = dto.id,
                                                    title = dto.name,
                                                    artist = dto.artists?.primary?.joinToString(", ") { it.name } ?: "Unknown Artist",
                                                    artistId = dto.artists?.primary?.firstOrNull()?.id ?: artistId.orEmpty(),
                                                    albumId = dto.album?.id ?: "",
                                                    album = dto.album?.name ?: "",
                                                    thumbnail = lastFmThumb ?: com.brivonor.music.utils.ImageUtils.getHighQualityArtworkUrl(
                                                        dto.image.lastOrNull()?.link,
                                                        if (isPopularArtistPage) com.brivonor.music.utils.ArtworkType.ARTIST else com.brivonor.music.utils.ArtworkType.SONG
                                                    ),
                                                    audioUrl = "https://media.example/audio/${dto.id}-192.aac",
                                                    duration = dto.duration.takeIf { it > 0 } ?: 210,
                                                    lastfmUrl = lastFmSong?.url ?: "",
                                                    lastfmThumb = lastFmThumb,
                                                    canvas_url = dto.canvas_url ?: ""
                                                )
                                            } ?: emptyList()
                                        } else { emptyList<Song>() }
                                    } catch (e: Exception) { emptyList<Song>() }
                                }
                                // For example, with existing IDs {a, b} and a fetched list [b, c,
                                // d, e], newSongs is [c, d, e], and all three are appended. If
                                // every fetched song is already present, nothing is written.
                                val newSongs = additionalSongs.filter { it.id !in existingIdsSet }
                                if (newSongs.isNotEmpty()) {
                                    // At most three songs are appended, stored under the playlist
                                    // ID, or under "" when the playlist is null.
                                    com.brivonor.music.utils.PlaylistSongsCache.appendSongs(context, updatedPlaylist?.id ?: "", newSongs.take(3))
                                }
                                // Reached on every outcome, because failures were turned into an
                                // empty list, so the button becomes usable again.
                                isFetchingMore = false
                                }
                            }
                        }
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Disabling the click while fetching is a second guard alongside the check
                        // inside triggerFetch.
                        Surface(
                            modifier = Modifier
                                .scale(buttonScale)
                                .size(52.dp)
                                .clip(CircleShape)
                                .border(1.5.dp, SpotifyGreen, CircleShape)
                                .clickable(enabled = !isFetchingMore) { triggerFetch() },
                            color = SpotifyCardGray
                        ) {
                            Box(
                                contentAlignment = Alignment.Center
                            ) {
                                // A spinner replaces the arrow for the whole time isFetchingMore
                                // is true.
                                if (isFetchingMore) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(22.dp),
                                        color = SpotifyGreen
                                    )
                                } else {
                                    Icon(
                                        imageVector = Icons.Filled.KeyboardArrowDown,
                                        contentDescription = "Load 3 More Songs",
                                        modifier = Modifier
                                            .size(30.dp)
                                            .graphicsLayer {
                                                rotationZ = rotationAngle
                                            },
                                        tint = SpotifyGreen
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}
