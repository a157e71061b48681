/*
 * Lays out one track row and routes its controls to state the caller owns. Menu and dialog
 * visibility arrive as MutableState holders, which this composable only reads or flips, while the
 * caller decides what those flags show. The two flags isMadeForYouOrPopularArtist and
 * isSuggestedSong choose the trailing controls. Ordinary tracks get a like button. Suggested songs
 * get a remove button instead of the overflow menu, whose items are built by
 * SongTrackRowMenuItems.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.ui.components.AnimatedLikeButton
import com.brivonor.music.shared.ui.components.SongCoverArt
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

// This part of the playlist detail file draws one song row: cover art, title and artist,
// the like button or the overflow menu, and the handlers those controls use.
// Members used here, declared in other parts:
//   SongTrackRowMenuItems (SongTrackRowMenuItems.kt)

@Composable
internal fun SongTrackRowContent(song: Song, isMadeForYouOrPopularArtist: Boolean, isSuggestedSong: Boolean, onLikeClick: () -> Unit, onRemoveSuggestedSong: Function1<Song?, Unit>?, isPlayingThisSong: Boolean, isMenuExpanded: MutableState<Boolean>, context: Any?, isArtistPage: Boolean, playlistId: String, isAddToPlaylistVisible: MutableState<Boolean>, isEditSongDetailsVisible: MutableState<Boolean>, isEditArtistsVisible: MutableState<Boolean>, isDeleteDialogVisible: MutableState<Boolean>) {
    Row(
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SongCoverArt(
            coverArtUrl = song.coverArtUrl,
            title = song.title,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp)),
            iconSize = 22.dp
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) limits the text column to the width left beside the art and buttons, so long
        // names are cut with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title turns green only when the caller passes isPlayingThisSong as true. The
            // artist line always stays gray.
            Text(
                text = song.title,
                style = MaterialTheme.typography.titleMedium,
                color = if (isPlayingThisSong) spotifyGreen else spotifyWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = song.artist,
                style = MaterialTheme.typography.bodyMedium,
                color = spotifySubtextGray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The like button is hidden when either flag is true. The heart reflects song.isLiked, so
        // it changes only when the caller passes an updated song after onLikeClick.
        if (isMadeForYouOrPopularArtist || isSuggestedSong) {
            // No Like button for suggested songs or made-for-you / popular-artist lists
        } else {
            AnimatedLikeButton(isLiked = song.isLiked, onLikeToggle = onLikeClick, iconSize = 24.dp)
        }

        if (isSuggestedSong) {
            // Suggested songs get a remove button in place of the overflow menu, so the menu and
            // its actions are never offered for them. A null onRemoveSuggestedSong makes the
            // button do nothing.
            IconButton(
                onClick = remember(onRemoveSuggestedSong, song) {
                    {
                        // The remember is keyed on the callback and the song, so a row recomposed
                        // with a different song removes that song, not the earlier one.
                        onRemoveSuggestedSong?.invoke(song)
                    }
                },
                content = {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Remove")
                }
            )
        } else {
            // The Box gives the DropdownMenu its anchor, so the menu opens at the more-options
            // button rather than elsewhere in the row.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = remember {
                        {
                            // This write changes isMenuExpanded, which DropdownMenu below reads,
                            // and that is all it takes to open the menu. The lambda is remembered
                            // without keys, so it keeps the first holder it received.
                            isMenuExpanded.value = true
                        }
                    },
                    content = {
                        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "More options")
                    }
                )
                // expanded reads the shared holder, so any code that sets the flag to false closes
                // the menu, including the menu items themselves.
                DropdownMenu(
                    expanded = isMenuExpanded.value,
                    onDismissRequest = remember {
                        {
                            isMenuExpanded.value = false
                        }
                    },
                    modifier = Modifier.background(spotifyCardGray)
                ) {
                    // Every menu item comes from SongTrackRowMenuItems, which receives the
                    // dialog-visibility states it may switch on.
                    SongTrackRowMenuItems(song, context, isArtistPage, playlistId, isMenuExpanded, isAddToPlaylistVisible, isEditSongDetailsVisible, isEditArtistsVisible, isDeleteDialogVisible, isMadeForYouOrPopularArtist, onLikeClick)
                }
            }
        }
    }
}
