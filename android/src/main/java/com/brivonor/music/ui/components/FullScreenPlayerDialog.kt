/*
 * Full-screen player composed over the app. It slides in while isVisible is true and a song is
 * playing. It reads the library copy of the current song, so likes and edits show at once, and it
 * decides whether the song is an online preview. A preview hides the library-only actions,
 * disables artist links and offers a download in place of the like button. Local flags open the
 * menu, dialogs and sheets, and the slider holds a drag position apart from playback, so a seek is
 * sent only when the finger lifts. Playback commands go out through the callback parameters,
 * except speed, which goes to PlaybackManager directly.
 */
package com.brivonor.music.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.playback.PlaybackState
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Formats milliseconds as m:ss. 125400 ms becomes 125 s, which is "2:05". Negative values clamp to
 * "0:00", and minutes are not wrapped into hours, so 3725000 ms gives "62:05".
 */
private fun formatTime(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

/**
 * The full-screen player over the whole app: cover (swipe to skip), title and artists, like, seek
 * bar, transport controls, speed and audio output, and the song's menu. Online previews offer a
 * download of the full track instead of the library actions.
 */
@Composable
fun FullScreenPlayerDialog(
    isVisible: Boolean,
    state: PlaybackState,
    onDismissRequest: () -> Unit,
    onPlayPauseToggled: () -> Unit,
    onSeek: (Long) -> Unit,
    onSkipNextClicked: () -> Unit,
    onSkipPrevClicked: () -> Unit,
    onShuffleToggled: () -> Unit,
    onRepeatToggled: () -> Unit,
    onLikeToggled: () -> Unit,
    onArtistClicked: (String) -> Unit,
    onSourceClicked: (String, String) -> Unit,
    onDownloadRequested: (TrackMetadata) -> Unit
) {
    // Back is intercepted only while the player is visible. At other times, back presses reach the
    // app's other handlers.
    BackHandler(enabled = isVisible) { onDismissRequest() }

    // Slides up from the bottom and back down over 280 ms. Without a current song, nothing is
    // shown even when isVisible is true.
    AnimatedVisibility(
        visible = isVisible && state.currentSong != null,
        enter = slideInVertically(animationSpec = tween(280)) { it },
        exit = slideOutVertically(animationSpec = tween(280)) { it }
    ) {
        // During the exit animation the content is still composed, and by then the state may
        // already have lost its song.
        val playingSong = state.currentSong ?: return@AnimatedVisibility
        val context = LocalContext.current
        val librarySongs by MusicRepository.songs.collectAsState()
        // The library copy, so likes and edits show at once; previews are not in the library.
        val song = librarySongs.find { it.id == playingSong.id } ?: playingSong
        // A song counts as a preview when its id starts with "online_", or when it streams over
        // http and has no library entry. A library song that streams from an http address is
        // therefore not a preview.
        val isPreview = song.id.startsWith("online_") ||
            (song.mediaUrl.startsWith("http") && MusicRepository.getSongById(song.id) == null)

        // These flags are remembered inside AnimatedVisibility, so they start over each time the
        // player is opened again after being fully hidden.
        var isMenuExpanded by remember { mutableStateOf(false) }
        var isAddToPlaylistVisible by remember { mutableStateOf(false) }
        var isEditSongDetailsVisible by remember { mutableStateOf(false) }
        var isEditArtistsVisible by remember { mutableStateOf(false) }
        var isDeleteDialogVisible by remember { mutableStateOf(false) }
        var isSpeedDialogVisible by remember { mutableStateOf(false) }
        var isAudioOutputVisible by remember { mutableStateOf(false) }
        // While dragging, the slider shows the finger's position; the seek happens on release.
        var dragPositionMs by remember { mutableStateOf<Float?>(null) }

        // Dialogs are composed ahead of the player layout. Each one clears only its own flag when
        // dismissed.
        if (isAddToPlaylistVisible) AddToPlaylistDialog(song = song, onDismiss = { isAddToPlaylistVisible = false })
        if (isEditSongDetailsVisible) EditSongDetailsDialog(song = song, onDismiss = { isEditSongDetailsVisible = false })
        if (isEditArtistsVisible) EditArtistsDialog(song = song, onDismiss = { isEditArtistsVisible = false })
        // Deleting closes the dialog, removes the song from the repository and then closes the
        // player.
        if (isDeleteDialogVisible) {
            DeleteSongDialog(
                song = song,
                onDismiss = { isDeleteDialogVisible = false },
                onConfirmDelete = {
                    isDeleteDialogVisible = false
                    MusicRepository.deleteSongCompletely(song.id)
                    onDismissRequest()
                }
            )
        }
        if (isSpeedDialogVisible) {
            // The current speed comes from the playback state. A choice is applied directly
            // through PlaybackManager rather than through a callback parameter.
            PlaybackSpeedDialog(
                currentSpeed = state.playbackSpeed,
                onDismiss = { isSpeedDialogVisible = false },
                onSpeedSelected = { PlaybackManager.setPlaybackSpeed(it) }
            )
        }
        if (isAudioOutputVisible) AudioOutputSwitcherBottomSheet(onDismiss = { isAudioOutputVisible = false })

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(spotifyBlack)
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismissRequest, content = minimizeIcon)
                val sourceTitle = state.currentSourceTitle
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = sourceTitle != null) {
                            if (sourceTitle != null) {
                                // The player passes the source's id when it has one, so the lookup
                                // by id comes first.
                                onSourceClicked(state.currentPlaylistId ?: sourceTitle, state.currentSourceType ?: "PLAYLIST")
                                onDismissRequest()
                            }
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("PLAYING FROM", color = spotifySubtextGray, style = MaterialTheme.typography.labelSmall)
                    Text(sourceTitle ?: "", color = spotifyWhite, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Box {
                    IconButton(onClick = { isMenuExpanded = true }, content = moreOptionsIcon)
                    DropdownMenu(
                        expanded = isMenuExpanded,
                        onDismissRequest = { isMenuExpanded = false },
                        modifier = Modifier.background(spotifyCardGray)
                    ) {
                        // Library actions are offered only for songs in the library. Playback
                        // Speed is always offered.
                        if (!isPreview) {
                            DropdownMenuItem(text = addToPlaylistText, leadingIcon = addToPlaylistIcon, onClick = { isMenuExpanded = false; isAddToPlaylistVisible = true })
                            DropdownMenuItem(text = editCoverArtText, leadingIcon = editCoverArtIcon, onClick = { isMenuExpanded = false; isEditSongDetailsVisible = true })
                            DropdownMenuItem(text = editAffiliatedArtistsText, leadingIcon = editAffiliatedArtistsIcon, onClick = { isMenuExpanded = false; isEditArtistsVisible = true })
                            // The export copies the file on the calling thread and reports the
                            // result with a Toast.
                            DropdownMenuItem(text = exportToDownloadsText, leadingIcon = exportToDownloadsIcon, onClick = { isMenuExpanded = false; LocalMusicManager.exportSongToDownloads(context, song) })
                            DropdownMenuItem(text = deleteSongText, leadingIcon = deleteSongIcon, onClick = { isMenuExpanded = false; isDeleteDialogVisible = true })
                        }
                        DropdownMenuItem(text = { Text("Playback Speed", color = spotifyWhite) }, leadingIcon = playbackSpeedIcon, onClick = { isMenuExpanded = false; isSpeedDialogVisible = true })
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            // Swipe gestures on the cover go to FullScreenPlayerDragHandler, which receives the
            // next and previous callbacks.
            SongCoverArt(
                coverArtUrl = song.coverArtUrl,
                title = song.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .pointerInput(Unit, FullScreenPlayerDragHandler(onSkipNextClicked, onSkipPrevClicked)),
                iconSize = 96.dp
            )
            Spacer(modifier = Modifier.height(24.dp))

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    if (isPreview) {
                        Surface(shape = RoundedCornerShape(4.dp), color = spotifyGreen.copy(alpha = 0.15f), content = previewTrackLabel)
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    Text(
                        text = song.title,
                        color = spotifyWhite,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.basicMarquee()
                    )
                    // Each artist of "A, B & C" opens its own page.
                    Row {
                        // "A, B & " splits into "A" and "B": parts are trimmed and blank parts are
                        // dropped.
                        val artists = song.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() }
                        // Every name except the last gets a trailing ", ", so the row reads like
                        // the original credit.
                        artists.forEachIndexed { index, name ->
                            Text(
                                text = if (index < artists.lastIndex) "$name, " else name,
                                color = spotifySubtextGray,
                                maxLines = 1,
                                modifier = Modifier.clickable(enabled = !isPreview) {
                                    // Opening an artist page also closes the player so the page is
                                    // visible. Previews never reach here, because the click is
                                    // disabled for them.
                                    onArtistClicked(name)
                                    onDismissRequest()
                                }
                            )
                        }
                    }
                }
                if (isPreview) {
                    // The download request carries only the song's text fields and cover url, as a
                    // TrackMetadata.
                    Surface(
                        onClick = {
                            onDownloadRequested(TrackMetadata(title = song.title, artist = song.artist, album = song.album, artworkUrl = song.coverArtUrl))
                        },
                        shape = CircleShape,
                        color = spotifyGreen,
                        modifier = Modifier.size(40.dp)
                    ) {
                        Box(contentAlignment = Alignment.Center) { downloadTrackIcon() }
                    }
                } else {
                    AnimatedLikeButton(isLiked = song.isLiked, onLikeToggle = onLikeToggled, iconSize = 28.dp)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // A negative duration, such as one reported before the track is prepared, is treated
            // as 0.
            val durationMs = state.durationMs.coerceAtLeast(0L)
            // During a drag the finger's value wins. Otherwise the reported position is clamped
            // into 0..duration, so 190000 against a 180000 duration shows 180000.
            val positionMs = dragPositionMs ?: state.currentPositionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)).toFloat()
            Slider(
                value = positionMs,
                onValueChange = { dragPositionMs = it },
                onValueChangeFinished = {
                    dragPositionMs?.let { onSeek(it.toLong()) }
                    dragPositionMs = null
                },
                valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
                colors = SliderDefaults.colors(thumbColor = spotifyWhite, activeTrackColor = spotifyWhite, inactiveTrackColor = spotifyCardGray)
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The elapsed time follows the thumb while dragging, not the playing position.
                Text(formatTime(positionMs.toLong()), color = spotifySubtextGray, style = MaterialTheme.typography.labelSmall)
                Text(formatTime(durationMs), color = spotifySubtextGray, style = MaterialTheme.typography.labelSmall)
            }

            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onShuffleToggled) {
                    Icon(Icons.Filled.Shuffle, contentDescription = "Shuffle", tint = if (state.isShuffleOn) spotifyGreen else spotifyWhite)
                }
                IconButton(onClick = onSkipPrevClicked, content = previousIcon)
                // The center button's icon shows the action a tap will take, so it shows Pause
                // while playing.
                Surface(onClick = onPlayPauseToggled, shape = CircleShape, color = spotifyWhite, modifier = Modifier.size(64.dp)) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (state.isPlaying) "Pause" else "Play",
                            tint = spotifyBlack,
                            modifier = Modifier.size(36.dp)
                        )
                    }
                }
                IconButton(onClick = onSkipNextClicked, content = nextIcon)
                IconButton(onClick = onRepeatToggled) {
                    Icon(Icons.Filled.Repeat, contentDescription = "Repeat", tint = if (state.isRepeatOn) spotifyGreen else spotifyWhite)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Quick access to the audio output sheet and the speed dialog. Speed is also in
                // the menu, including for previews.
                IconButton(onClick = { isAudioOutputVisible = true }, content = audioOutputDevicesBox)
                IconButton(onClick = { isSpeedDialogVisible = true }, content = playbackSpeedIcon)
            }
        }
    }
}
