/*
 * Begins a drag on a row. The song becomes both selected and dragged, and the offset restarts at
 * zero so leftover offset from an earlier drag cannot shift it.
 */
package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.brivonor.music.data.model.Song

internal class StartDragAction(
    private val song: Song,
    private val selectedSongId: MutableState<String?>,
    private val draggedSongId: MutableState<String?>,
    private val dragAccumulatedY: MutableFloatState
) : (Offset) -> Unit {
    /**
     * The touch position is ignored; only the song's identity is recorded.
     */
    override fun invoke(it: Offset) {
        selectedSongId.value = song.id
        draggedSongId.value = song.id
        dragAccumulatedY.floatValue = 0f
    }
}
