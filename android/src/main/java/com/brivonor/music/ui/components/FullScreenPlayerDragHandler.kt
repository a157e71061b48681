/*
 * Turns a horizontal swipe on the full-screen player into a track skip. Drag amounts are summed
 * per gesture and judged once when the finger lifts.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullScreenPlayerDragHandler(
    private val onSkipNext: () -> Unit,
    private val onSkipPrevious: () -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Shared by the three callbacks and reset at each drag start, so one swipe never carries
        // into the next.
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = { totalDrag = 0f },
            onDragEnd = {
                when {
                    // Leftward drags are negative; -25 then -20 sums to -45 and skips next, while
                    // totals from -40 to 40 do nothing.
                    totalDrag < -40f -> onSkipNext()
                    totalDrag > 40f -> onSkipPrevious()
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                totalDrag += dragAmount
            },
        )
    }
}
