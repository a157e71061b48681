/*
 * Reorders the song list live while a row is dragged. The song moves one slot each time the
 * accumulated vertical drag passes one row height.
 */
package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.model.Song

internal class DragAction(
    private val density: Density,
    private val localSongs: SnapshotStateList<Song>,
    private val dragAccumulatedY: MutableFloatState,
    private val song: Song
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change consumed so handlers that check consumption, such as a parent scroll,
        // ignore this movement.
        change.consume()
        dragAccumulatedY.floatValue += dragAmount.y
        val itemHeightPx = with(density) { 56.dp.toPx() }
        // The index is looked up by id on every event because earlier moves shift it. If the song
        // is absent, the offset still accumulates but nothing moves.
        val currentIndex = localSongs.indexOfFirst { element -> element.id == song.id }
        if (currentIndex != -1) {
            // Move the song by one slot once the drag exceeds a full item height
            if (dragAccumulatedY.floatValue > itemHeightPx && currentIndex < localSongs.size - 1) {
                val item = localSongs.removeAt(currentIndex)
                localSongs.add(currentIndex + 1, item)
                // Subtracting one row keeps the remainder. For example, if 56dp is 112px, a 120px
                // drag moves index 3 to 4 and leaves 8px. At most one slot moves per event.
                dragAccumulatedY.floatValue -= itemHeightPx
            } else if (dragAccumulatedY.floatValue < -itemHeightPx && currentIndex > 0) {
                val item = localSongs.removeAt(currentIndex)
                localSongs.add(currentIndex - 1, item)
                dragAccumulatedY.floatValue += itemHeightPx
            }
        }
    }
}
