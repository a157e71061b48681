/*
 * Provides the parts the playlist header is built from: the cover-and-title block drawn inside
 * AnimatedContent, the transition spec for that block, one shuffle icon, and click handlers for
 * edit, sort, shuffle, repeat and clearing suggested songs. PlaylistHeaderSection passes
 * Pair(coverArtUrl, title) as the AnimatedContent target. headerTransition decides how the old and
 * new pairs swap, and PlaylistHeader draws whichever pair it is given. Dialog handlers write the
 * MutableStates through the accessors in PlaylistDetailScreenLambdas, while shuffle and repeat go
 * straight to PlaybackManager, and the icon reflects them only through the PlaybackState it reads.
 */
package com.brivonor.music.shared.ui.screens

import com.brivonor.music.shared.ui.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.shared.data.manager.ArtistSuggestionsManager
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.playback.PlaybackManager
import com.brivonor.music.shared.playback.PlaybackState
import com.brivonor.music.shared.ui.components.ArtistCoverArt
import com.brivonor.music.shared.ui.components.PlaylistCoverArt
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

// Artist pages open the artist edit dialog, other playlists the regular one.
internal fun openEditDialog(
    isArtistPage: Boolean,
    artistEditDialogVisible: MutableState<Boolean>,
    editDialogVisible: MutableState<Boolean>
) {
    // Only one flag becomes true and the other keeps its value, so isArtistPage true sets
    // artistEditDialogVisible and leaves editDialogVisible untouched.
    if (isArtistPage) {
        setArtistEditDialogShown(artistEditDialogVisible, true)
    } else {
        setEditDialogShown(editDialogVisible, true)
    }
}

/**
 * Enter runs 380 ms and exit 280 ms, both scaling between 0.9 and full size with a fade. The
 * outgoing header is gone before the incoming one settles. A change to either the cover or the
 * title triggers the transition.
 */
internal fun AnimatedContentTransitionScope<Pair<String?, String>>.headerTransition(): ContentTransform =
    (scaleIn(animationSpec = tween(380), initialScale = 0.9f) + fadeIn(animationSpec = tween(380))) togetherWith
        (scaleOut(animationSpec = tween(280), targetScale = 0.9f) + fadeOut(animationSpec = tween(280)))

/**
 * The AnimatedContentScope receiver lets this run as AnimatedContent content. During a transition,
 * the outgoing and incoming copies each draw their own coverAndTitle pair, not the latest
 * playlist.
 */
@Composable
fun AnimatedContentScope.PlaylistHeader(
    isArtistPage: Boolean,
    updatedPlaylist: Playlist,
    coverAndTitle: Pair<String?, String>
) {
    // The first element is the nullable cover URL and the second is the title; both cover kinds
    // below turn a null URL into an empty string.
    val (displayedCoverUrl, displayedTitle) = coverAndTitle
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isArtistPage) {
            // On artist pages the displayed title doubles as the artist name, so a renamed artist
            // shows the new name on the cover as soon as the pair changes.
            ArtistCoverArt(
                artistName = displayedTitle,
                imageUrl = displayedCoverUrl ?: "",
                modifier = Modifier.size(200.dp),
                textSize = 72.sp
            )
        } else {
            // Title and cover come from coverAndTitle rather than updatedPlaylist. This keeps the
            // art in step with the title text drawn below it.
            PlaylistCoverArt(
                playlist = updatedPlaylist.copy(title = displayedTitle, coverArtUrl = displayedCoverUrl ?: ""),
                modifier = Modifier
                    .size(200.dp)
                    .clip(RoundedCornerShape(8.dp)),
                iconSize = 80.dp,
                textSize = 64.sp
            )
        }
        // 16dp separates the 200dp cover from the title in both the artist and playlist layouts.
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = displayedTitle,
            style = MaterialTheme.typography.headlineLarge,
            color = SpotifyWhite
        )
    }
}

internal fun clearSuggestedSongs(context: Any?, updatedPlaylist: Playlist) {
    // Suggestions are cleared by the playlist title, the same string passed as artistName to the
    // artist cover. The toast is shown whether or not anything was stored.
    ArtistSuggestionsManager.clearSuggestedSongsForArtist(updatedPlaylist.title)
    // Toast is the project's com.brivonor.music.shared.ui.Toast, given the untyped context passed
    // down from the screen.
    Toast.makeText(context, "Cleared suggested songs for ${updatedPlaylist.title}", Toast.LENGTH_SHORT).show()
}

internal fun toggleSortDialog(sortDialogVisible: MutableState<Boolean>) {
    // Writes the negation of the current value, so a second call closes a dialog the first one
    // opened.
    setSortDialogShown(sortDialogVisible, !isSortDialogShown(sortDialogVisible))
}

/**
 * Unlike toggleSortDialog, this always writes false, so dismissing a popup that is already closed
 * leaves it closed.
 */
internal fun dismissSortDialog(sortDialogVisible: MutableState<Boolean>) {
    setSortDialogShown(sortDialogVisible, false)
}

private fun shuffleScaleValue(shuffleScale: State<Float>): Float {
    // Returns the value at the moment of the call. Callers holding the Float do not see later
    // changes.
    val v by shuffleScale
    return v
}

internal fun toggleShuffle() {
    // The header passes this as a function reference to the shuffle Surface's onClick. The icon
    // changes only when the PlaybackState the header reads changes.
    PlaybackManager.toggleShuffle()
}

@Composable
internal fun shuffleButton(playbackState: State<PlaybackState>) {
    Box(
        contentAlignment = Alignment.Center
    ) {
        // Shuffle status shows only through the tint; the 24dp icon is centred in a Box that its
        // 42dp parent Surface lays out.
        Icon(
            imageVector = Icons.Default.Shuffle,
            contentDescription = "Shuffle Playlist",
            modifier = Modifier.size(24.dp),
            tint = if (currentPlaybackState(playbackState).isShuffleOn) SpotifyGreen else SpotifySubtextGray
        )
    }
}

private fun repeatScaleValue(repeatScale: State<Float>): Float {
    // The by delegate uses Compose's State.getValue, so this reads the same value as
    // repeatScale.value at the moment of the call.
    val v by repeatScale
    return v
}

internal fun toggleRepeat() {
    // Like toggleShuffle, this changes only PlaybackManager; repeatToggleIcon and the header's
    // fill colour follow once playbackState reflects it.
    PlaybackManager.toggleRepeat()
}
