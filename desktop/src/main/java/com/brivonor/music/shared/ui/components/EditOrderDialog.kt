/*
 * Lets the user reorder a playlist's songs in a dialog and saves the order only when Save is
 * pressed. A song can be moved by selecting its row and pressing the up and down arrows, or by
 * dragging the row's handle. All edits go to localSongs, a state list copied from the playlist;
 * Cancel or dismissing the dialog drops them. During a drag, draggedSongId and dragAccumulatedY
 * drive a live preview computed in each composition. The same row-height arithmetic decides the
 * drop position when the finger lifts.
 */
package com.brivonor.music.shared.ui.components

import com.brivonor.music.shared.ui.Toast
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import com.brivonor.music.shared.ui.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite
import kotlinx.coroutines.launch

@Composable
fun EditOrderDialog(
    playlist: Playlist,
    onDismiss: () -> Unit
) {
    // Used only for the confirmation toast after saving.
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Shared by the arrow buttons, the drag drop and the LazyColumn below, so any move can scroll
    // the moved row into view.
    val lazyListState = rememberLazyListState()

    // Hold the list of songs for reordering as state
    val localSongs = remember(playlist.id) {
        // Keyed on playlist.id, the copy is made once per playlist. It is not refreshed if that
        // playlist's songs change elsewhere while the dialog is open. Using a state list makes
        // removeAt and add recompose the rows.
        mutableStateListOf(*playlist.songs.toTypedArray())
    }

    // null means nothing is selected, and the arrow buttons then scroll the list instead of moving
    // a song.
    var selectedSongId by remember { mutableStateOf<String?>(null) }
    // Set only while a drag handle is held; it holds the id of the row being dragged.
    var draggedSongId by remember { mutableStateOf<String?>(null) }
    // Total vertical finger movement in pixels since the drag began, positive downward. It is
    // reset to zero at drag start, end and cancel.
    var dragAccumulatedY by remember { mutableFloatStateOf(0f) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Left aligned move buttons
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // index > 0 rules out both the first row and a selection that is no longer in
                    // the list (-1). For example, a selected song at index 3 is removed,
                    // reinserted at 2, and the list then scrolls to 2.
                    IconButton(onClick = { 
                        val sId = selectedSongId
                        if (sId != null) {
                            val index = localSongs.indexOfFirst { it.id == sId }
                            if (index > 0) {
                                val removed = localSongs.removeAt(index)
                                localSongs.add(index - 1, removed)
                                scope.launch { lazyListState.animateScrollToItem(index - 1) }
                            }
                        } else {
                            // Fallback scrolling if no song selected
                            scope.launch {
                                // maxOf keeps the target at 0 when the first row is already at the
                                // top.
                                lazyListState.animateScrollToItem(maxOf(0, lazyListState.firstVisibleItemIndex - 1))
                            }
                        }
                    }) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowUp,
                            contentDescription = "Move Up",
                            tint = spotifyGreen,
                            modifier = Modifier.size(32.dp)
                        )
                    }
                    IconButton(onClick = { 
                        val sId = selectedSongId
                        if (sId != null) {
                            val index = localSongs.indexOfFirst { it.id == sId }
                            // The song moves only when it is found and is not already last. With 5
                            // songs, index 4 stays put while index 2 moves to 3.
                            if (index != -1 && index < localSongs.size - 1) {
                                val removed = localSongs.removeAt(index)
                                localSongs.add(index + 1, removed)
                                scope.launch { lazyListState.animateScrollToItem(index + 1) }
                            }
                        } else {
                            // Fallback scrolling if no song selected
                            scope.launch {
                                lazyListState.animateScrollToItem(lazyListState.firstVisibleItemIndex + 1)
                            }
                        }
                    }) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Move Down",
                            tint = spotifyGreen,
                            modifier = Modifier.size(32.dp)
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Closing here writes nothing, so every change in localSongs is thrown away.
                    TextButton(onClick = onDismiss) {
                        Text("Cancel", color = spotifyWhite, fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    // Save writes the full list of ids in their current order to the repository,
                    // shows a short toast, then closes.
                    Button(
                        onClick = {
                            val newOrderIds = localSongs.map { it.id }
                            MusicRepository.setPlaylistSongs(playlist.id, newOrderIds)
                            Toast.makeText(
                                context,
                                "Saved track order for '${playlist.title}'",
                                Toast.LENGTH_SHORT
                            ).show()
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
                    ) {
                        Text("Save", color = Color.Black, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        },
        title = {
            Text(
                text = "Edit Track Order: ${playlist.title}",
                style = MaterialTheme.typography.titleLarge,
                color = spotifyWhite
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Tap a song to select it, or drag green handle to reorder:",
                    style = MaterialTheme.typography.bodyMedium,
                    color = spotifySubtextGray
                )
                Spacer(modifier = Modifier.height(16.dp))

                // This is -1 when no row's id matches draggedSongId; the target below is then -1
                // as well.
                val activeIndex = localSongs.indexOfFirst { it.id == draggedSongId }
                // The row pitch is taken as a fixed 72dp in pixels. The drop uses the same figure,
                // so the preview and the result agree.
                val itemHeightPx = with(density) { 72.dp.toPx() }

                // toInt() truncates toward zero, so a full row height must be dragged before the
                // target moves. For example, at 2x density one row is 144px. A drag of 300px gives
                // 2, -300px gives -2, and 100px gives 0.
                val shiftCount = if (draggedSongId != null) {
                    (dragAccumulatedY / itemHeightPx).toInt()
                } else 0

                // The target is clamped to the list's bounds. coerceIn is reached only when
                // activeIndex was found, so the list is non-empty and the range is valid. For
                // example, with 5 songs, dragging index 3 by a shift of 2 gives 5, which is
                // clamped to 4.
                val targetIndex = if (activeIndex != -1) {
                    (activeIndex + shiftCount).coerceIn(0, localSongs.size - 1)
                } else -1

                // Rows are laid out 8dp apart, and the shared list state lets the buttons and the
                // drop scroll this list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                    state = lazyListState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Song ids are the item keys, so they must be unique in the playlist. The keys
                    // keep each row's animation and drag handler with its song when the order
                    // changes. index is looked up per row, so the position label follows each
                    // move.
                    items(
                        localSongs,
                        key = { song -> song.id }
                    ) { song ->
                        val index = localSongs.indexOf(song)
                        // Counts one row as 72dp for both the drag preview and the drop
                        // calculation.
                        val rowHeightPx = with(density) { 72.dp.toPx() }
                        // Remembered per row, so the scroll launched at drop is tied to that row's
                        // composition.
                        val coroutineScope = rememberCoroutineScope()

                        val isBeingDragged = song.id == draggedSongId
                        val isSelected = song.id == selectedSongId
                        // Only the single row at targetIndex is marked, and never the dragged row
                        // itself. For example, when row 1 is dragged to target 3, row 3 shifts up
                        // by one row while row 2 stays where it is.
                        val isTargetSlot = index == targetIndex && activeIndex != -1 && index != activeIndex

                        // The dragged row moves by the raw finger offset. The target row moves one
                        // row toward the dragged row's starting side: down when it lies above that
                        // row, up when it lies below.
                        val translationY = when {
                            isBeingDragged -> dragAccumulatedY
                            isTargetSlot -> {
                                when {
                                    index < activeIndex -> rowHeightPx // Shift down
                                    index > activeIndex -> -rowHeightPx // Shift up
                                    else -> 0f
                                }
                            }
                            else -> 0f
                        }

                        // Follow the finger immediately while dragging, animate over 250ms otherwise
                        val animatedOffset by animateFloatAsState(
                            targetValue = translationY,
                            animationSpec = if (isBeingDragged) {
                                snap()
                            } else {
                                tween(durationMillis = 250, easing = FastOutSlowInEasing)
                            },
                            label = "drag_offset"
                        )

                        // zIndex draws the dragged row above its neighbours. graphicsLayer moves,
                        // scales and fades it only visually, so the list order and layout change
                        // only when the drop edits localSongs.
                        Box(
                            modifier = Modifier
                                .zIndex(if (isBeingDragged) 1f else 0f)
                                .graphicsLayer {
                                    // The animated value is used, not the raw one, so a row that
                                    // stops being the target eases back to zero.
                                    this.translationY = animatedOffset
                                    shadowElevation = if (isBeingDragged) 6f else 0f
                                    scaleX = if (isBeingDragged) 1.05f else 1.0f
                                    scaleY = if (isBeingDragged) 1.05f else 1.0f
                                    // A 1.05x scale, 0.96 alpha and a shadow mark the row being
                                    // dragged.
                                    alpha = if (isBeingDragged) 0.96f else 1f
                                }
                                .background(
                                    color = if (isSelected && !isBeingDragged) spotifyWhite.copy(alpha = 0.08f) else if (isBeingDragged) spotifyDarkGray else Color.Transparent,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .clickable {
                                    // Tapping the selected row clears the selection; tapping any
                                    // other row makes it the only selection.
                                    selectedSongId = if (isSelected) null else song.id
                                }
                                .border(
                                    width = if (isSelected) 1.dp else 0.dp,
                                    color = if (isSelected) spotifyGreen.copy(alpha = 0.6f) else Color.Transparent,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(8.dp)
                        ) {
                            // The position label is 1-based, so index 0 shows as 1.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Position Index
                                Text(
                                    text = (index + 1).toString(),
                                    color = if (isSelected) spotifyGreen else spotifySubtextGray,
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.width(28.dp),
                                    textAlign = TextAlign.Center
                                )

                                // Album Cover
                                SongCoverArt(
                                    coverArtUrl = song.coverArtUrl,
                                    title = song.title,
                                    modifier = Modifier
                                        .size(40.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                )

                                Spacer(modifier = Modifier.width(12.dp))

                                // Song Details
                                Column(
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Text(
                                        text = song.title,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = if (isSelected) spotifyWhite else spotifyWhite.copy(alpha = 0.85f),
                                        fontWeight = if (isSelected) FontWeight.Black else FontWeight.Bold,
                                        maxLines = 1
                                    )
                                    Text(
                                        text = song.artist,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = spotifySubtextGray,
                                        fontWeight = FontWeight.Normal,
                                        maxLines = 1
                                    )
                                }

                                // Drag Handle
                                Box(
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(24.dp))
                                        .background(spotifyGreen.copy(alpha = if (isBeingDragged) 0.2f else 0.05f))
                                        .pointerInput(Unit) {
                                            // Starting a drag resets the offset and also selects
                                            // the row, so the arrows act on it afterwards. Each
                                            // move is consumed so the list does not scroll as
                                            // well. A cancel clears the drag state without moving
                                            // anything.
                                            detectDragGestures(
                                                onDragStart = {
                                                    draggedSongId = song.id
                                                    dragAccumulatedY = 0f
                                                    // Automatically selecting song being dragged for saving clicks
                                                    selectedSongId = song.id
                                                },
                                                onDrag = { change, dragAmount ->
                                                    change.consume()
                                                    dragAccumulatedY += dragAmount.y
                                                },
                                                onDragEnd = {
                                                    val activeIdx = localSongs.indexOfFirst { it.id == song.id }
                                                    if (activeIdx != -1) {
                                                        // This uses the same truncating division as the
                                                        // preview, so the song lands where the target slot
                                                        // was shown. A drag shorter than one row leaves it
                                                        // in place.
                                                        val finalShiftCount = (dragAccumulatedY / rowHeightPx).toInt()
                                                        val finalTarget = (activeIdx + finalShiftCount).coerceIn(0, localSongs.size - 1)

                                                        // When the drop position equals the start, nothing
                                                        // is moved or scrolled, but the drag state is still
                                                        // cleared below.
                                                        if (activeIdx != finalTarget) {
                                                            // Removing first shifts later rows up by one, so
                                                            // inserting at finalTarget leaves the song exactly
                                                            // at that index. For example, [A, B, C, D] with A
                                                            // dragged to 2 becomes [B, C, D] and then [B, C, A,
                                                            // D].
                                                            val draggedItem = localSongs.removeAt(activeIdx)
                                                            localSongs.add(finalTarget, draggedItem)
                                                            
                                                            // Scroll list so the selected item remains conveniently placed
                                                            coroutineScope.launch {
                                                                // Scrolls so the moved song's new index becomes the
                                                                // first visible item, as far as the list allows.
                                                                lazyListState.animateScrollToItem(finalTarget)
                                                            }
                                                        }
                                                    }
                                                    draggedSongId = null
                                                    dragAccumulatedY = 0f
                                                },
                                                onDragCancel = {
                                                    draggedSongId = null
                                                    dragAccumulatedY = 0f
                                                }
                                            )
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The handle icon turns fully green while its row is dragged.
                                    Icon(
                                        imageVector = Icons.Default.DragHandle,
                                        contentDescription = "Drag to Reorder",
                                        tint = if (isBeingDragged) spotifyGreen else spotifyWhite.copy(alpha = 0.9f),
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = spotifyDarkGray
    )
}
