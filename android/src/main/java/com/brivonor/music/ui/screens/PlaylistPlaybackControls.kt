/*
 * Drives a playlist screen's play controls: two icons that only render state, a card for an empty
 * playlist, and playPlaylist, which acts through PlaybackManager. The repeat icon reads a
 * State<PlaybackState> through currentPlaybackState. The play/pause icon takes a plain flag, so
 * the caller decides what counts as playing. playPlaylist either toggles the session already
 * running for this playlist or starts a new queue from it. The empty card hands navigation back
 * through onBackClick, and nothing here keeps state of its own.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.playback.PlaybackState
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

// Screen helpers: the repeat toggle icon, the play and pause action,
// the play/pause icon, and the empty-playlist item.

@Composable
internal fun repeatToggleIcon(playbackState: State<PlaybackState>, ) {
    // With no modifier the Box wraps the 24 dp icon exactly, and nothing here is clickable, so any
    // touch handling comes from the caller.
    Box(
        contentAlignment = Alignment.Center
    ) {
        // The tint is the only repeat indicator: SpotifyGreen when repeat is on,
        // SpotifySubtextGray otherwise.
        Icon(
            imageVector = Icons.Filled.Repeat,
            contentDescription = "Repeat / Loop Playlist",
            modifier = Modifier.size(24.dp),
            tint = if (currentPlaybackState(playbackState).isRepeatOn) SpotifyGreen else SpotifySubtextGray
        )
    }
}

/**
 * Not a composable, so it can run straight from a click handler. The playback state is read once
 * per call, so the shuffle setting at the moment of the click picks the starting song.
 */
internal fun playPlaylist(displayPlaylistSongs: List<Song>, isPlaylistActive: Boolean, updatedPlaylist: Playlist, playbackState: State<PlaybackState>) {
    // Does nothing on an empty list. That guard also keeps random() and first() below from
    // throwing NoSuchElementException.
    if (displayPlaylistSongs.isNotEmpty()) {
        // For the playlist that is already active, this goes to PlaybackManager.playPause()
        // instead of calling playSong again with the same list.
        if (isPlaylistActive) {
            // isPlaylistActive alone does not say whether this pauses or resumes; PlaybackManager
            // decides that.
            PlaybackManager.playPause()
        } else {
            // The type is "ARTIST" when the creator is exactly "Artist" or the id starts with
            // "artist_"; every other playlist passes "PLAYLIST". Both checks are case-sensitive.
            val sType = if (updatedPlaylist.creator == "Artist" || updatedPlaylist.id.startsWith("artist_")) "ARTIST" else "PLAYLIST"
            // With shuffle on, the starting song is picked at random. The whole list is still
            // passed as the queue, with the title and id as its source.
            if (currentPlaybackState(playbackState).isShuffleOn) {
                // Uses Kotlin's default Random, so with 10 songs each has a 1 in 10 chance, and
                // two starts in a row may pick the same song.
                val randomSong = displayPlaylistSongs.random()
                // The arguments are the start song, the queue, and the source title, type and id.
                // A playlist with id "artist_7" and creator "Me" goes as "ARTIST", since either
                // check is enough. Creator "artist" with id "p1" goes as "PLAYLIST".
                PlaybackManager.playSong(randomSong, displayPlaylistSongs, updatedPlaylist.title, sType, updatedPlaylist.id)
            } else {
                // With shuffle off, playback always starts at index 0 of the list.
                val firstSong = displayPlaylistSongs.first()
                // Same queue and source as the shuffle branch; only the starting song differs.
                PlaybackManager.playSong(firstSong, displayPlaylistSongs, updatedPlaylist.title, sType, updatedPlaylist.id)
            }
        }
    }
}

/**
 * Takes a plain Boolean rather than State, so it recomposes only when the caller passes a new
 * value.
 */
@Composable
internal fun playPauseIcon(isPlaylistPlaying: Boolean) {
    Box(
        contentAlignment = Alignment.Center
    ) {
        // The icon and its contentDescription both follow isPlaylistPlaying, so screen readers
        // announce the same action the icon shows.
        Icon(
            imageVector = if (isPlaylistPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaylistPlaying) "Pause" else "Play",
            modifier = Modifier.size(36.dp),
            tint = SpotifyBlack
        )
    }
}

/**
 * An extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.playlistEmptyItem(updatedPlaylist: Playlist, onBackClick: () -> Unit, ) {
    // Padding comes before clip, so the 24 dp margin lies outside the rounded shape and the gray
    // card is inset from the list edges.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)
            .clip(RoundedCornerShape(12.dp)),
        color = SpotifyCardGray
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // For a playlist titled "Chill" this reads "How about you go discover Chill?".
            Text(
                text = "How about you go discover " + updatedPlaylist.title + "?",
                color = SpotifyWhite,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(16.dp))
            // This button does not navigate by itself; it only calls the onBackClick passed in by
            // the caller.
            Button(
                onClick = onBackClick,
                colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)
            ) {
                Text(text = "Go Back", color = SpotifyBlack)
            }
        }
    }
}
