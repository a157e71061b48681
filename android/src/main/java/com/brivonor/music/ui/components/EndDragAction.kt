/*
 * Resets the shared drag state when the gesture ends: the dragged id becomes null and the
 * accumulated offset returns to zero.
 */
package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class EndDragAction(
    private val draggedSongId: MutableState<String?>,
    private val dragAccumulatedY: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        draggedSongId.value = null
        dragAccumulatedY.floatValue = 0f
    }
}
