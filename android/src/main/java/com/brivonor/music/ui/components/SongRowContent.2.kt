/*
 * Draws one song in a reorderable list: a cover image or an initials placeholder, the title and
 * artist, and a drag handle. The drag state and the list belong to the caller and are passed in as
 * shared state: selectedSongId, draggedSongId, the accumulated vertical offset, and localSongs,
 * which the drag reorders in place. Starting a drag selects the song, marks it dragged and zeroes
 * the offset. Each drag event adds its vertical movement and moves the song one slot once the
 * total passes one row's height. isSelected comes from the caller and only colours the title.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.brivonor.music.data.model.Song
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * One reorderable song row. Dragging the handle moves the song within localSongs in steps of one
 * row.
 */
@Composable
private fun SongRowContent(
    song: Song,
    isSelected: Boolean,
    selectedSongId: MutableState<String?>,
    draggedSongId: MutableState<String?>,
    dragAccumulatedY: MutableFloatState,
    localSongs: SnapshotStateList<Song>,
    density: Density
) {
    // SpaceBetween, together with the weighted inner row, keeps the drag handle pinned at the end
    // of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this part all the width the handle leaves, so the handle is never
        // pushed off.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Album art or gradient placeholder with initials
            val hasCover = !song.coverArtUrl.isBlank() && song.coverArtUrl != "local_folder"
            // A blank coverArtUrl and the literal "local_folder" both count as having no cover and
            // fall back to the placeholder.
            if (hasCover) {
                // Crop fills the 40dp square and trims art that is not square.
                AsyncImage(
                    model = song.coverArtUrl,
                    contentDescription = song.title,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A title that is blank after trimming gives empty initials, so the placeholder
                // shows a note symbol instead.
                val initials = song.title.trim().take(2).uppercase()
                // The placeholder uses the same 40dp size and 4dp corners as the cover, so rows
                // with and without art line up.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(spotifyGreen, spotifyDarkGray)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Initials are the first two characters of the trimmed title, upper-cased: "
                    // hello" gives "HE", and a one-character title gives a single letter.
                    Text(
                        text = if (initials.isEmpty()) "🎵" else initials,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = spotifyWhite
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // This weighted column takes the space to the right of the cover, so with maxLines 1 a
            // long title or artist ends in an ellipsis instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Green marks the selected song. isSelected is not read from selectedSongId here,
                // even though a drag start sets that id.
                Text(
                    song.title,
                    color = if (isSelected) spotifyGreen else spotifyWhite,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // The artist line stays grey whatever the selection.
                Text(
                    song.artist,
                    color = spotifySubtextGray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Only the handle takes drag gestures. The 56dp step used in onDrag equals the 40dp cover
        // plus 8dp of padding above and below; it is a fixed number and does not follow the row's
        // measured height. change.consume() marks each move as used, so other gesture handlers on
        // the pointer path see it as consumed.
        Icon(
            imageVector = Icons.Filled.DragHandle,
            contentDescription = "Drag to reorder",
            modifier = Modifier
                .size(32.dp)
                .pointerInput(song.id) {
                    // The gesture is keyed by song.id, so the detector restarts if this row is
                    // reused for another song. On end or cancel the selection is kept, but the
                    // drag id and offset are cleared.
                    detectDragGestures(
                        onDragStart = {
                            selectedSongId.value = song.id
                            draggedSongId.value = song.id
                            dragAccumulatedY.floatValue = 0f
                        },
                        onDragEnd = {
                            draggedSongId.value = null
                            dragAccumulatedY.floatValue = 0f
                        },
                        onDragCancel = {
                            draggedSongId.value = null
                            dragAccumulatedY.floatValue = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragAccumulatedY.floatValue += dragAmount.y
                            // Move the song one slot once the drag passes a row's height
                            val rowHeightPx = with(density) { 56.dp.toPx() }
                            val fromIndex = localSongs.indexOfFirst { it.id == song.id }
                            if (fromIndex != -1) {
                                // The song's index is looked up by id on every event because the
                                // list reorders mid-drag. At a density of 2.75 the 56dp threshold
                                // is 154px.
                                if (dragAccumulatedY.floatValue > rowHeightPx && fromIndex < localSongs.lastIndex) {
                                    // Removing first shrinks the list, so inserting at fromIndex +
                                    // 1 lands the song one slot lower: [A, B, C] moving A from 0
                                    // gives [B, C], then [B, A, C]. The lastIndex guard keeps that
                                    // insert position within bounds.
                                    localSongs.add(fromIndex + 1, localSongs.removeAt(fromIndex))
                                    // Only one row's height is subtracted, so the leftover
                                    // distance carries into the next event. A single event moves
                                    // the song at most one slot, even if its delta spans several
                                    // rows.
                                    dragAccumulatedY.floatValue -= rowHeightPx
                                } else if (dragAccumulatedY.floatValue < -rowHeightPx && fromIndex > 0) {
                                    // Moving up: [A, B, C] moving C from 2 becomes [A, B], then
                                    // [A, C, B]. The fromIndex > 0 guard keeps the insert from
                                    // going below 0.
                                    localSongs.add(fromIndex - 1, localSongs.removeAt(fromIndex))
                                    // Adding one row back mirrors the downward case: an offset of
                                    // -170px with a 154px threshold leaves -16px, so the next move
                                    // up needs another full row.
                                    dragAccumulatedY.floatValue += rowHeightPx
                                }
                            }
                        }
                    )
                },
            tint = spotifyGreen
        )
    }
}
