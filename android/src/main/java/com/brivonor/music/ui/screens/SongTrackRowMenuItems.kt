/*
 * Builds the dropdown items for one song row from the song and five boolean states that the caller
 * owns. Every item first sets isMenuExpanded to false. It then either acts at once through
 * PlaybackManager, LocalMusicManager, MusicRepository or an Android share intent, or sets one of
 * the four dialog flags so that the caller's dialog opens. isMadeForYouOrPopularArtist and
 * isArtistPage decide which items are composed.
 */
package com.brivonor.music.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brivonor.music.R
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifyWhite

// Dropdown menu content of a song row: every item first closes the menu, then runs its action.
@Composable
internal fun SongTrackRowMenuItems(
    song: Song,
    context: Context,
    isArtistPage: Boolean,
    playlistId: String,
    isMenuExpanded: MutableState<Boolean>,
    isAddToPlaylistVisible: MutableState<Boolean>,
    isEditSongDetailsVisible: MutableState<Boolean>,
    isEditArtistsVisible: MutableState<Boolean>,
    isDeleteDialogVisible: MutableState<Boolean>,
    isMadeForYouOrPopularArtist: Boolean,
    onLikeClick: () -> Unit,
) {
    // Liking is hidden for made-for-you lists and popular-artist pages; every other item is always
    // shown except removal.
    if (!isMadeForYouOrPopularArtist) {
        // The click lambda is remembered with onLikeClick as its key, so a new callback from the
        // caller replaces it. The label, icon and tint read song.isLiked on each composition: a
        // liked song shows Unlike with a filled green heart, and an unliked one shows Like with an
        // outlined white heart.
        DropdownMenuItem(
            text = {
                Text(
                    text = if (song.isLiked) "Unlike" else "Like",
                    color = SpotifyWhite
                )
            },
            onClick = remember(onLikeClick) {
                {
                    isMenuExpanded.value = false
                    onLikeClick()
                }
            },
            leadingIcon = {
                Icon(
                    imageVector = if (song.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null,
                    tint = if (song.isLiked) SpotifyGreen else SpotifyWhite
                )
            }
        )
    }
    // Keyed on song, so a row reused for another song queues the new song, not the one captured
    // first. addPriorityToQueue receives the whole Song object.
    DropdownMenuItem(
        text = { Text("Add to queue", color = SpotifyWhite) },
        onClick = remember(song) {
            {
                isMenuExpanded.value = false
                PlaybackManager.addPriorityToQueue(song)
            }
        },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null, tint = SpotifyWhite) }
    )
    // This item and the other dialog items are remembered with no keys, so each keeps the state
    // objects it captured on first composition. The caller must therefore pass the same
    // MutableState instances on every recomposition. The picker that watches
    // isAddToPlaylistVisible does the adding.
    DropdownMenuItem(
        text = { Text("Add to another playlist", color = SpotifyWhite) },
        onClick = remember {
            {
                isMenuExpanded.value = false
                isAddToPlaylistVisible.value = true
            }
        },
        leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null, tint = SpotifyWhite) }
    )
    // Only opens the song-details editor by setting its flag; nothing about the song changes here.
    DropdownMenuItem(
        text = { Text("Edit song details", color = SpotifyWhite) },
        onClick = remember {
            {
                isMenuExpanded.value = false
                isEditSongDetailsVisible.value = true
            }
        },
        leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null, tint = SpotifyWhite) }
    )
    // Same pattern for the artist editor: isEditArtistsVisible goes true, and the editor that
    // watches it does the work.
    DropdownMenuItem(
        text = { Text("Edit artists", color = SpotifyWhite) },
        onClick = remember {
            {
                isMenuExpanded.value = false
                isEditArtistsVisible.value = true
            }
        },
        leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null, tint = SpotifyWhite) }
    )
    // Keyed on context and song because the lambda passes both to exportSongToDownloads. This item
    // shows no message of its own, so any feedback comes from that call.
    DropdownMenuItem(
        text = { Text("Export to Downloads", color = SpotifyWhite) },
        onClick = remember(context, song) {
            {
                isMenuExpanded.value = false
                LocalMusicManager.exportSongToDownloads(context, song)
            }
        },
        leadingIcon = { Icon(Icons.Filled.Download, contentDescription = null, tint = SpotifyWhite) }
    )
    DropdownMenuItem(
        text = { Text("Share", color = SpotifyWhite) },
        onClick = remember(context, song) {
            {
                isMenuExpanded.value = false
                // ACTION_SEND with type text/plain offers the message to any app that accepts
                // plain text. A song titled Sunrise by Dawn gives the text Listen to 'Sunrise' by
                // 'Dawn' followed by the app name.
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, "Listen to '${song.title}' by '${song.artist}' on Brivonor Music.")
                    type = "text/plain"
                }
                // Wrapping the intent in a chooser makes Android show its app picker, titled Share
                // Song, every time instead of going straight to a default app.
                val shareIntent = Intent.createChooser(sendIntent, "Share Song")
                context.startActivity(shareIntent)
            }
        },
        leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null, tint = SpotifyWhite) }
    )
    DropdownMenuItem(
        text = { Text("Hide", color = SpotifyWhite) },
        onClick = remember(context, song) {
            {
                isMenuExpanded.value = false
                // Hides the song by id through excludeSong and confirms with a short toast from
                // the song_hidden_success resource. Unlike Delete, no dialog comes first.
                MusicRepository.excludeSong(song.id)
                Toast.makeText(context, context.getString(R.string.song_hidden_success), Toast.LENGTH_SHORT).show()
            }
        },
        leadingIcon = { Icon(Icons.Filled.VisibilityOff, contentDescription = null, tint = SpotifyWhite) }
    )
    // Removal is offered only outside artist pages, where playlistId names the playlist the row
    // belongs to.
    if (!isArtistPage) {
        // Removes the pair of playlistId and song.id at once, with no confirmation. Both are
        // remember keys, so a reused row acts on its current playlist and song.
        DropdownMenuItem(
            text = { Text("Remove from this playlist", color = SpotifyWhite) },
            onClick = remember(playlistId, song) {
                {
                    isMenuExpanded.value = false
                    MusicRepository.removeSongFromPlaylist(playlistId, song.id)
                }
            },
            leadingIcon = { Icon(Icons.Filled.Remove, contentDescription = null, tint = SpotifyWhite) }
        )
    }
    // Remembered without keys, like the other dialog items.
    DropdownMenuItem(
        text = { Text("Delete", color = SpotifyWhite) },
        onClick = remember {
            {
                isMenuExpanded.value = false
                // Deletion only opens the dialog here; unlike removal from the playlist, nothing
                // is changed until the dialog acts.
                isDeleteDialogVisible.value = true
            }
        },
        leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null, tint = SpotifyWhite) }
    )
}
