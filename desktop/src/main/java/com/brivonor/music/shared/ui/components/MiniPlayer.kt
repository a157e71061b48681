/*
 * Draws a compact now-playing card for the current song, or nothing when no song is set. The song
 * comes from the passed PlaybackState, and a fresher copy is looked up in MusicRepository's song
 * list. The playlist and artist flows feed the categorized icon and the artist avatars, so they
 * update when the repository emits. Remembered flags open the artist menu, the add-to-playlist
 * dialog and the audio output sheet. Play/pause, like, card and artist taps go to caller
 * callbacks, while previous and next call PlaybackManager directly.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.playback.PlaybackManager
import com.brivonor.music.shared.playback.PlaybackState
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

@Composable
fun MiniPlayer(
    playbackState       : PlaybackState,
    onPlayPauseClick    : () -> Unit,
    onLikeClick         : () -> Unit,
    onClick             : () -> Unit,
    onArtistClick       : ((String) -> Unit)? = null,
    modifier            : Modifier        = Modifier
) {
    // With no current song the function returns before anything is composed, so neither the card
    // nor its dialogs or sheet can show.
    val song = playbackState.currentSong ?: return

    // ── 分类状态监听 ──
    val customPlaylists by MusicRepository.customPlaylists.collectAsState()
    // Each collectAsState subscribes to a repository flow and recomposes this card on every
    // emission, so a like or playlist change made elsewhere shows up here.
    val songsState by MusicRepository.songs.collectAsState()
    val artistsState by MusicRepository.artistsFlow.collectAsState()
    
    // 实时拿取当前歌曲的心形与分类状态
    val liveSong = remember(songsState, song) {
        // Match by id; if the repository list lacks the song (for example, not loaded yet), the
        // copy from playbackState is used, so its isLiked value is shown instead.
        songsState.find { it.id == song.id } ?: song
    }
    // Recomputed on every recomposition, not remembered; true when the song is liked or any custom
    // playlist holds a song with the same id.
    val isCategorized = liveSong.isLiked || customPlaylists.any { p -> p.songs.any { it.id == liveSong.id } }

    // Both flags live only in this composable; the dropdown and the dialog set them back to false
    // when dismissed.
    var showArtistMenu by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }

    // 本地解析歌手名单，并匹配歌手头像（无头像时为空字符串）
    val artistListWithImages = remember(liveSong.artist, liveSong.coverArtUrl, artistsState) {
        // Splits on commas and ampersands, trims, and drops blanks, so "A, B & C" gives A, B, C
        // and "A,,B" gives A, B; each name takes the first case-insensitive match in artistsState,
        // and a missing or blank imageUrl becomes "".
        liveSong.artist.split(",", "&")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { name ->
                val found = artistsState.find { it.name.equals(name, ignoreCase = true) }
                name to (found?.imageUrl?.takeIf { it.isNotBlank() } ?: "")
            }
    }
    val artistList = remember(artistListWithImages) {
        // Names only, in the same order; the click handler below uses its size to choose between
        // the menu and a direct callback.
        artistListWithImages.map { it.first }
    }

    // Position over duration, clamped: 30000 of 120000 ms gives 0.25, a position past the end
    // gives 1, and a zero or negative duration gives 0 instead of dividing by zero.
    val progress = if (playbackState.durationMs > 0) {
        (playbackState.currentPositionMs.toFloat() / playbackState.durationMs).coerceIn(0f, 1f)
    } else 0f

    var showAudioOutputSheet by remember { mutableStateOf(false) }
    // The sheet is composed ahead of the card whenever the flag is set; its onDismiss clears the
    // flag, and that removes it from composition.
    if (showAudioOutputSheet) {
        AudioOutputSwitcherBottomSheet(onDismiss = { showAudioOutputSheet = false })
    }

    // ── 弹出对话框 ──
    if (showAddDialog) {
        // Gets liveSong rather than song, so the dialog works with the repository's current copy.
        AddToPlaylistDialog(
            song = liveSong,
            onDismiss = { showAddDialog = false }
        )
    }

    // The whole card calls onClick, while the inner buttons handle their own taps; clip comes
    // before clickable so the ripple keeps to the rounded corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        color = spotifyCardGray
    ) {
        // Stacks the control row above a 2dp bar; its track is transparent, so only the played
        // part is drawn.
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ── 封面 — 42dp ──
                SongCoverArt(
                    coverArtUrl      = liveSong.coverArtUrl,
                    title            = liveSong.title,
                    modifier         = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(4.dp))
                )

                Spacer(Modifier.width(12.dp))

                // ── 标题 + 艺术家 ──
                Column(modifier = Modifier.weight(1f)) {
                    // basicMarquee scrolls titles too long for the weighted column instead of
                    // cutting them off.
                    Text(
                        text    = liveSong.title,
                        modifier = Modifier.basicMarquee(),
                        color   = spotifyWhite,
                        style   = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(Modifier.height(2.dp))
                    // ── 歌手可点击弹窗 ──
                    Box {
                        // Shows the raw artist string, but taps act on the split list, so
                        // separators never reach the callback.
                        Text(
                            text = liveSong.artist,
                            modifier = Modifier
                                .basicMarquee()
                                .clickable {
                                    // Two or more artists open the menu, one goes straight to
                                    // onArtistClick, and none (a blank artist string) does
                                    // nothing. With a null onArtistClick the menu still opens, and
                                    // its items only close it.
                                    if (artistList.size > 1) {
                                        showArtistMenu = true
                                    } else if (artistList.size == 1) {
                                        onArtistClick?.invoke(artistList.first())
                                    }
                                },
                            color = spotifySubtextGray,
                            style = MaterialTheme.typography.bodySmall,
                        )

                        // Sits in the same Box as the artist text, so the menu opens anchored to
                        // it.
                        DropdownMenu(
                            expanded = showArtistMenu,
                            onDismissRequest = { showArtistMenu = false }
                        ) {
                            // One entry per parsed artist, in string order; a tap closes the menu
                            // first and then passes that name to onArtistClick.
                            artistListWithImages.forEach { (artistName, artistImg) ->
                                DropdownMenuItem(
                                    text = {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // Gets the looked-up image URL, or "" when the artist
                                            // had no usable image.
                                            SingleArtistAvatar(
                                                artistName,
                                                artistImg,
                                                Modifier.size(24.dp),
                                                12.sp
                                            )
                                            Spacer(Modifier.width(8.dp))
                                            Text(artistName, color = spotifyWhite)
                                        }
                                    },
                                    onClick = {
                                        showArtistMenu = false
                                        onArtistClick?.invoke(artistName)
                                    }
                                )
                            }
                        }
                    }
                }

                // ── 音频输出按钮 ──
                IconButton(onClick = { showAudioOutputSheet = true }) {
                    // Only sets the flag; the sheet itself is composed above the card.
                    Icon(
                        imageVector = Icons.Filled.Speaker,
                        contentDescription = "音频输出",
                        tint = spotifyWhite.copy(alpha = 0.85f),
                        modifier = Modifier.size(24.dp)
                    )
                }

                // ── 智慧分类按钮 (圆圈 / 实心绿) ──
                IconButton(onClick = { showAddDialog = true }) {
                    // The button always opens the add-to-playlist dialog; only the icon and tint
                    // change with isCategorized.
                    Icon(
                        imageVector = if (isCategorized) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                        contentDescription = "Categorization",
                        tint = if (isCategorized) spotifyGreen else spotifySubtextGray,
                        modifier = Modifier.size(22.dp)
                    )
                }

                // Liked state comes from liveSong, and the toggle is just forwarded to the caller,
                // so the icon changes only once the repository copy of the song changes.
                AnimatedLikeButton(
                    isLiked = liveSong.isLiked,
                    onLikeToggle = onLikeClick,
                    iconSize = 22.dp
                )
                // Previous and next skip the caller and call the PlaybackManager object directly.
                IconButton(onClick = { PlaybackManager.skipToPrevious() }) {
                    Icon(
                        imageVector        = Icons.Filled.SkipPrevious,
                        contentDescription = "Previous",
                        tint               = spotifyWhite,
                        modifier           = Modifier.size(24.dp)
                    )
                }
                // Icon and description follow playbackState.isPlaying from the passed state, while
                // the tap itself goes to onPlayPauseClick.
                IconButton(onClick = onPlayPauseClick) {
                    Icon(
                        imageVector        = if (playbackState.isPlaying) Icons.Filled.Pause
                        else Icons.Filled.PlayArrow,
                        contentDescription = if (playbackState.isPlaying) "Pause" else "Play",
                        tint               = spotifyWhite,
                        modifier           = Modifier.size(28.dp)
                    )
                }
                IconButton(onClick = { PlaybackManager.skipToNext() }) {
                    Icon(
                        imageVector        = Icons.Filled.SkipNext,
                        contentDescription = "Next",
                        tint               = spotifyWhite,
                        modifier           = Modifier.size(24.dp)
                    )
                }
            }

            // ── 极细进度条 — 2dp ──
            LinearProgressIndicator(
                progress    = { progress },
                modifier    = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color       = spotifyGreen,
                trackColor  = androidx.compose.ui.graphics.Color.Transparent
            )
        }
    }
}
