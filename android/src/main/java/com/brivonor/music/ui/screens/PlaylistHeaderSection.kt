/*
 * Builds the header item of the playlist list as one composable in LazyItemScope. It draws back
 * and edit buttons, the animated cover and title, the description, a song count and creator line,
 * and a row of actions ending in the play button. It keeps no state of its own beyond two scale
 * animations; dialog flags, playback state and follow or like status all come from the caller.
 * Clicks go to helpers such as openEditDialog, toggleSortDialog, clearSuggestedSongs,
 * toggleShuffle, toggleRepeat and playPlaylist, or to the caller's onFollowClick and onLikeClick.
 * Reading playbackState.value during composition ties shuffle and repeat styling to playback
 * changes.
 */
package com.brivonor.music.ui.screens

import com.brivonor.music.playback.PlaybackState
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.ui.components.PlaylistSortPopup
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

// Header item of the playlist screen: cover art, title, actions and shuffle/repeat/play controls.
@Composable
fun LazyItemScope.PlaylistHeaderSection(
    updatedPlaylist: Playlist,
    onBackClick: () -> Unit,
    isEditable: Boolean,
    isArtistPage: Boolean,
    isArtistEditDialogVisible: MutableState<Boolean>,
    isEditDialogVisible: MutableState<Boolean>,
    displayPlaylistSongs: List<Song>,
    context: Context,
    isPlaylistActive: Boolean,
    playbackState: State<PlaybackState>,
    sortDialogVisible: MutableState<Boolean>,
    isPlaylistPlaying: Boolean,
    isFollowed: Boolean,
    isLiked: Boolean,
    onFollowClick: () -> Unit,
    onLikeClick: () -> Unit
) {
    // The gradient runs from dark gray at the top to black at the bottom of this Box. The Box's
    // height follows its content, so a longer description stretches the gradient over more space.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(spotifyDarkGray, spotifyBlack)
                )
            )
    ) {
        // statusBarsPadding comes before the 16dp padding, so content clears the status bar and
        // then gets its inset, while the gradient Box behind still runs under the status bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Back Button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onBackClick is called directly; unlike closeArtistEditDialogAndGoBack, nothing
                // here hides an open dialog first.
                IconButton(onClick = onBackClick) {
                    // The AutoMirrored arrow flips in right-to-left layouts, so it points toward
                    // the start edge in either direction.
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Back",
                        tint = spotifyWhite
                    )
                }
                // When isEditable is false, only the back button remains, and SpaceBetween leaves
                // it at the start with nothing at the end.
                if (isEditable) {
                    // The edit button exists only when isEditable. The click hands both dialog
                    // flags and isArtistPage to openEditDialog, and this screen never sets
                    // those flags itself.
                    IconButton(onClick = {
                        openEditDialog(isArtistPage, isArtistEditDialogVisible, isEditDialogVisible)
                    }) {
                        Icon(
                            imageVector = Icons.Rounded.Edit,
                            contentDescription = "Edit Playlist",
                            tint = spotifyWhite
                        )
                    }
                }
            }

            // The cover block below is keyed on the cover URL and title pair, so its transition
            // replays only when one of those two changes, not on description or song edits.
            Spacer(modifier = Modifier.height(16.dp))

            // Playlist Cover with Animation
            AnimatedContent(
                targetState = Pair<String?, String>(updatedPlaylist.coverArtUrl, updatedPlaylist.title),
                transitionSpec = {
                    headerTransition()
                },
                label = "ArtistProfileAestheticAnimation"
            ) { targetPair ->
                PlaylistHeader(isArtistPage, updatedPlaylist, targetPair)
            }

            // Only 4dp separates the animated title from the description, so the two read as one
            // block under the cover.
            Spacer(modifier = Modifier.height(4.dp))

            // Description
            Text(
                text = updatedPlaylist.description,
                style = MaterialTheme.typography.bodyLarge,
                color = spotifySubtextGray
            )

            // The 16dp gap matches the one above the cover and separates the description from the
            // actions row.
            Spacer(modifier = Modifier.height(16.dp))

            // Actions Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count comes from displayPlaylistSongs, the list shown on screen, so an empty
                // list reads "0 songs".
                Text(
                    text = "${displayPlaylistSongs.size} songs • ${updatedPlaylist.creator}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = spotifySubtextGray
                )

                // Buttons appear in a fixed order: the suggestions button when shown, then follow,
                // like, sort, shuffle, repeat, an 8dp gap, and finally play. The outer
                // SpaceBetween pushes this group to the end opposite the count text.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Profile search button for artists
                    if (isArtistPage && displayPlaylistSongs.any { it.id.startsWith("online_") }) {
                        // Reached only on artist pages where at least one shown song id starts
                        // with "online_". Three local songs plus one online song show the button,
                        // and an empty list never does. Clicking clears suggestions by the
                        // playlist title and shows a toast. The button disappears only once
                        // displayPlaylistSongs no longer contains such ids.
                        IconButton(onClick = { clearSuggestedSongs(context, updatedPlaylist) }) {
                            // This button sits before follow and like, so their positions shift by
                            // one button when it appears or disappears.
                            Icon(
                                imageVector = Icons.Rounded.TravelExplore,
                                contentDescription = "Artist Profile Context",
                                tint = spotifyGreen
                            )
                        }
                    }

                    // Follow Button
                    IconButton(onClick = onFollowClick) {
                        // isFollowed comes from the caller and the click only calls onFollowClick,
                        // so the icon turns from an outline into the green check only once the
                        // caller passes true.
                        Icon(
                            imageVector = if (isFollowed) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircleOutline,
                            contentDescription = "Follow Playlist",
                            tint = if (isFollowed) spotifyGreen else spotifyWhite
                        )
                    }

                    // Like All Button
                    IconButton(onClick = onLikeClick) {
                        // As with follow, the filled green heart follows isLiked, which
                        // onLikeClick does not change here.
                        Icon(
                            imageVector = if (isLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                            contentDescription = "Like All Songs",
                            tint = if (isLiked) spotifyGreen else spotifyWhite
                        )
                    }

                    // Sort Button
                    Box(contentAlignment = Alignment.TopStart) {
                        // The popup shares this Box with the sort button so it is laid out against
                        // the button, and sortDialogVisible alone decides whether it shows.
                        IconButton(onClick = { toggleSortDialog(sortDialogVisible) }) {
                            // At 28dp the sort icon is drawn larger than the follow, like and
                            // shuffle icons beside it, which use 24dp.
                            Icon(
                                imageVector = Icons.Rounded.Sort,
                                contentDescription = "Sort Songs",
                                tint = spotifyWhite,
                                modifier = Modifier.size(28.dp)
                            )
                        }
                        
                        // Sort Dialog Popup
                        PlaylistSortPopup(
                            isVisible = sortDialogVisible.value,
                            playlistId = updatedPlaylist.id,
                            onDismiss = { dismissSortDialog(sortDialogVisible) },
                            modifier = Modifier.align(Alignment.TopEnd)
                        )
                    }

                    // Shuffle Button
                    val shuffleScale by animateFloatAsState(
                        targetValue = if (playbackState.value.isShuffleOn) 1.15f else 1f,
                        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                        label = "HeaderShuffleScale"
                    )
                    // When shuffle is on, the button grows to 1.15x and gets a 20% alpha green
                    // fill; the 0.5 damping ratio makes the spring overshoot before settling. The
                    // 24dp icon plus 8dp padding on each side takes 40dp of the 42dp button.
                    Surface(onClick = ::toggleShuffle, modifier = Modifier.size(42.dp).scale(shuffleScale), shape = CircleShape, color = if (playbackState.value.isShuffleOn) spotifyGreen.copy(alpha = 0.2f) else Color.Transparent) {
                        // shuffleButton reads the same playbackState for its tint, so the fill,
                        // the scale target and the icon colour all derive from the one isShuffleOn
                        // value.
                        shuffleButton(playbackState)
                    }

                    // Repeat Button
                    val repeatScale by animateFloatAsState(
                        targetValue = if (playbackState.value.isRepeatOn) 1.15f else 1f,
                        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                        label = "HeaderRepeatScale"
                    )
                    // Repeat follows the same scale, spring and fill rules as shuffle but reads
                    // isRepeatOn, so the two buttons animate independently.
                    Surface(onClick = ::toggleRepeat, modifier = Modifier.size(42.dp).scale(repeatScale), shape = CircleShape, color = if (playbackState.value.isRepeatOn) spotifyGreen.copy(alpha = 0.2f) else Color.Transparent) {
                        // repeatToggleIcon receives the State object rather than its value, the
                        // same way shuffleButton does, so it can read playback changes on its own.
                        repeatToggleIcon(playbackState)
                    }

                    // An 8dp gap sets the larger 56dp play button apart from the 42dp toggles.
                    Spacer(modifier = Modifier.width(8.dp))

                    // Play Button
                    Surface(
                        onClick = { playPlaylist(displayPlaylistSongs, isPlaylistActive, updatedPlaylist, playbackState) },
                        modifier = Modifier.size(56.dp),
                        shape = CircleShape,
                        color = spotifyGreen
                    ) {
                        // The icon follows isPlaylistPlaying, while the click passes
                        // isPlaylistActive, so the glyph and the click handler depend on separate
                        // flags.
                        playPauseIcon(isPlaylistPlaying)
                    }
                }
            }
        }
    }
}
