/*
 * Connects one song row's drag gesture to shared Compose state. Start marks the song as selected
 * and dragged, each move may reorder the list, and end or cancel clears the drag.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.brivonor.music.data.model.Song

internal suspend fun PointerInputScope.detectSongDrag(
    song: Song,
    selectedSongId: MutableState<String?>,
    draggedSongId: MutableState<String?>,
    dragAccumulatedY: MutableFloatState,
    density: Density,
    localSongs: SnapshotStateList<Song>
) {
    // The arguments are positional and must stay in onDragStart, onDragEnd, onDragCancel, onDrag
    // order.
    detectDragGestures(
        StartDragAction(song, selectedSongId, draggedSongId, dragAccumulatedY),
        EndDragAction(draggedSongId, dragAccumulatedY),
        CancelDragAction(draggedSongId, dragAccumulatedY),
        DragAction(density, localSongs, dragAccumulatedY, song)
    )
}
