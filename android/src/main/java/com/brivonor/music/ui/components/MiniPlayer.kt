/*
 * Draws a compact now-playing bar for the current song, and nothing at all when no song is set.
 * Position, duration and play status come from the passed PlaybackState, while like status,
 * playlist membership and artist images come from live repository flows, so they follow repository
 * changes even if the state's song copy is stale. Play/pause, like, whole-bar taps and artist
 * navigation go to caller callbacks. The artist menu, the add-to-playlist dialog and the audio
 * output sheet are driven by local remembered flags. The background tint is worked out from the
 * cover URL, so the same cover always gives the same color.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.PlaybackState
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * onArtistClick is optional; when it is null, tapping a single artist does nothing and choosing a
 * menu entry only closes the menu.
 */
@Composable
fun MiniPlayer(
    playbackState: PlaybackState,
    onPlayPauseClick: () -> Unit,
    onLikeClick: () -> Unit,
    onClick: () -> Unit,
    onArtistClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Returning here skips everything below, so the flags remembered later leave composition and
    // start false again when a song comes back.
    val currentSong = playbackState.currentSong ?: return

    // Subscribes to custom playlists flow
    val playlists by MusicRepository.customPlaylists.collectAsState()

    // Subscribes to library songs flow
    val librarySongs by MusicRepository.songs.collectAsState()

    // Evaluates standard fields to guarantee that state updates are picked up cleanly
    val currentSongState = remember(librarySongs, currentSong) {
        // Prefers the library copy with the same id, so fields such as isLiked follow repository
        // updates; songs not in the library fall back to the playback copy. This is recomputed
        // only when the song list or the current song changes.
        librarySongs.find { it.id == currentSong.id } ?: currentSong
    }

    // Online previews: "online_" ids, or remote URLs not present in the library
    val isOnline = currentSongState.id.startsWith("online_") ||
        (currentSongState.mediaUrl.startsWith("http") &&
            com.brivonor.music.data.repository.MusicRepository.getSongById(currentSongState.id) == null)

    // Liked, or present in any of the user's custom playlists
    val isCategorized = currentSongState.isLiked || playlists.any { p -> p.songs.any { s -> s.id == currentSongState.id } }
    
    // Set only when the artist text holds more than one name; the dropdown's dismiss and item
    // clicks clear it.
    var showArtistMenu by remember { mutableStateOf(false) }
    // Shows AddToPlaylistDialog further down; its onDismiss clears the flag.
    var showAddToPlaylistDialog by remember { mutableStateOf(false) }

    // Subscribes to library artists for matching artist images
    val libraryArtists by MusicRepository.artistsFlow.collectAsState()

    // Splits the artist string on commas and ampersands, trims each part and drops blanks; for
    // example "A, B & C" gives A, B and C.
    val artistListWithImages = remember(currentSongState.artist, currentSongState.coverArtUrl, libraryArtists) {
        val rawArtists = currentSongState.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() }
        rawArtists.map { artName ->
            val matchArtist = libraryArtists.find { a -> a.name.equals(artName, ignoreCase = true) }
            // An empty URL stands for no image, either because no library artist matched or
            // because its image is blank, and is passed on to ArtistCoverArt as is.
            val url = when {
                matchArtist != null && !matchArtist.imageUrl.isNullOrBlank() -> matchArtist.imageUrl
                else -> ""
            }
            artName to url
        }
    }

    // Names only, used by the click handler to choose between opening the menu and navigating
    // straight away.
    val artistList = remember(artistListWithImages) {
        artistListWithImages.map { it.first }
    }

    // Gives the played fraction clamped to 0..1; for example, 30000 ms of 120000 gives 0.25, a
    // position past the end gives 1, and a zero or unknown duration gives 0 with no division.
    val progress = if (playbackState.durationMs > 0L) {
        (playbackState.currentPositionMs.toFloat() / playbackState.durationMs).coerceIn(0f, 1f)
    } else 0f

    // Controls the audio output sheet opened by the speaker button.
    var showAudioOutputBottomSheet by remember { mutableStateOf(false) }

    // The sheet and the dialog are composed ahead of the bar and stay up while their flag is true;
    // each dismiss callback is the only place the flag is cleared.
    if (showAudioOutputBottomSheet) {
        AudioOutputSwitcherBottomSheet(
            onDismiss = { showAudioOutputBottomSheet = false }
        )
    }

    // The dialog gets the library copy of the song, so it sees current data.
    if (showAddToPlaylistDialog) {
        AddToPlaylistDialog(
            song = currentSongState,
            onDismiss = { showAddToPlaylistDialog = false }
        )
    }
    
    // Derive background color from the cover art URL hash
    val backgroundColor = remember(currentSongState.coverArtUrl) {
        val url = currentSongState.coverArtUrl
        // A blank cover or the "local_folder" marker has no URL to hash, so it uses a fixed dark
        // green.
        if (url.isBlank() || url == "local_folder") {
            Color(0xFF1E3A2B)
        } else {
            // String.hashCode is the same for equal strings, so a given cover always maps to the
            // same tint.
            val hash = url.hashCode()
            // Masking with 0xFF keeps each channel in 0..255 even though shr carries the sign bit
            // of a negative hash.
            val r = ((hash shr 16) and 0xFF)
            val g = ((hash shr 8) and 0xFF)
            val b = (hash and 0xFF)
            
            // Each channel is pushed into a dark band: red 20..79, green 30..99, blue 20..69; for
            // example, r = 200 gives 20 + 200 % 60 = 40.
            val baseR = 20 + (r % 60)
            val baseG = 30 + (g % 70)
            val baseB = 20 + (b % 50)
            
            // These are 0..255 integer channels, and alpha defaults to opaque.
            Color(baseR, baseG, baseB)
        }
    }

    // Padding comes before clip, and clip before clickable, so the rounded corners sit inside the
    // margin and the click ripple stays inside them. Buttons inside the bar take their own taps
    // before the bar's onClick. MiniPlayerDragHandler is installed once, because its key is Unit.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .pointerInput(Unit, MiniPlayerDragHandler),
        color = backgroundColor,
        tonalElevation = 8.dp
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Lays out, left to right, the cover, the text column (weighted to take the spare
            // width), then the speaker, playlist status, like and play/pause controls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Thumbnail Cover
                SongCoverArt(
                    coverArtUrl = currentSongState.coverArtUrl,
                    title = currentSongState.title,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    iconSize = 20.dp
                )

                Spacer(modifier = Modifier.width(12.dp))

                // Track Title & Artist Stack
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Scrolling Track Title
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The green label appears only for online previews, ahead of the title.
                        if (isOnline) {
                            Text(
                                text = "PREVIEW TRACK \u2022 ",
                                color = spotifyGreen,
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            )
                        }
                        // basicMarquee scrolls the title when it is wider than the space left
                        // after the label.
                        Text(
                            text = currentSongState.title,
                            color = spotifyWhite,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.Bold
                            ),
                            modifier = Modifier.basicMarquee()
                        )
                    }

                    // Clickable individual scrolling Artist names with DropdownMenu
                    Box(contentAlignment = Alignment.TopStart) {
                        // Tapping the artist line is turned off for online previews; for other
                        // songs the handler below decides what a tap does.
                        Text(
                            text = currentSongState.artist,
                            color = spotifySubtextGray,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.basicMarquee()
                                .clickable(enabled = !isOnline) {
                                    // More than one artist opens the menu. Exactly one artist goes
                                    // straight to the callback, if there is one. A blank artist
                                    // string gives an empty list, so the tap does nothing.
                                    if (artistList.size > 1) {
                                        showArtistMenu = true
                                    } else if (artistList.isNotEmpty() && onArtistClick != null) {
                                        onArtistClick(artistList.first())
                                    }
                                }
                        )

                        // The menu is left out for online previews, so it can never open for them.
                        if (!isOnline) {
                            DropdownMenu(
                                expanded = showArtistMenu,
                                onDismissRequest = { showArtistMenu = false },
                                modifier = Modifier.background(com.brivonor.music.ui.theme.spotifyCardGray)
                            ) {
                                // Each entry closes the menu before calling back with its name,
                                // and shows the artist's library image next to the name or, when
                                // there is none, an empty URL.
                                artistListWithImages.forEach { (name, url) ->
                                    DropdownMenuItem(
                                        text = { Text(name, color = spotifyWhite) },
                                        onClick = {
                                            showArtistMenu = false
                                            onArtistClick?.invoke(name)
                                        },
                                        leadingIcon = {
                                            ArtistCoverArt(
                                                artistName = name,
                                                imageUrl = url,
                                                modifier = Modifier.size(24.dp),
                                                textSize = 10.sp
                                            )
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                // Audio Output Dialog Icon Button (Opens Bottom Sheet)
                IconButton(
                    onClick = { showAudioOutputBottomSheet = true },
                    modifier = Modifier.size(36.dp)
                ) {
                    // Only sets the sheet flag; the sheet shows up on the next recomposition.
                    Icon(
                        imageVector = Icons.Filled.Speaker,
                        contentDescription = "Audio Output Device",
                        modifier = Modifier.size(22.dp),
                        tint = spotifySubtextGray
                    )
                }

                // Hidden for online previews. The icon is filled green when the song is liked or
                // is in any custom playlist, and an outlined grey circle otherwise.
                if (!isOnline) {
                    IconButton(
                        onClick = { showAddToPlaylistDialog = true },
                        modifier = Modifier.size(36.dp)
                    ) {
                        // isCategorized also counts likes, so a liked song shows as checked even
                        // if it is in no playlist.
                        Icon(
                            imageVector = if (isCategorized) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                            contentDescription = "Add to Playlist / Status",
                            modifier = Modifier.size(22.dp),
                            tint = if (isCategorized) com.brivonor.music.ui.theme.spotifyGreen else com.brivonor.music.ui.theme.spotifySubtextGray
                        )
                    }
                }

                // The liked state comes from the library copy so it updates as soon as the
                // repository changes. The toggle itself is left to the caller.
                AnimatedLikeButton(
                    isLiked = currentSongState.isLiked,
                    onLikeToggle = onLikeClick,
                    iconSize = 22.dp
                )

                // Play/Pause Toggle Button
                IconButton(
                    onClick = onPlayPauseClick,
                    modifier = Modifier.size(36.dp)
                ) {
                    // The icon and its description follow playbackState.isPlaying, while the tap
                    // is passed to onPlayPauseClick without changing anything here.
                    Icon(
                        imageVector = if (playbackState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playbackState.isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(28.dp),
                        tint = spotifyWhite
                    )
                }
            }

            // Tiny progress bar under the player
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = spotifyWhite,
                trackColor = Color.Transparent
            )
        }
    }
}
