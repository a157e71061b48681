/*
 * Clears the drag when the gesture is cancelled, so no row stays marked as dragged and the offset
 * restarts at zero.
 */
package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class CancelDragAction(
    private val draggedSongId: MutableState<String?>,
    private val dragAccumulatedY: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        draggedSongId.value = null
        dragAccumulatedY.floatValue = 0f
    }
}
