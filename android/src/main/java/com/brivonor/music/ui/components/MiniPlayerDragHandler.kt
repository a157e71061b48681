/*
 * Sums the horizontal distance of one swipe on the mini player and, when the finger lifts, skips
 * tracks through PlaybackManager if the total passed 40 pixels either way; shorter swipes do
 * nothing.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.brivonor.music.playback.PlaybackManager

/** Horizontal swipe on the mini player: left skips to next, right skips to previous. */
object MiniPlayerDragHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared by the three callbacks and reset at each drag start, so one gesture's distance
        // never carries into the next.
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = { totalDrag = 0f },
            onDragEnd = {
                when {
                    // Negative totals mean a leftward swipe: -55 skips to next, while -30 falls
                    // inside the dead zone and is ignored.
                    totalDrag < -40f -> PlaybackManager.skipToNext()
                    totalDrag > 40f -> PlaybackManager.skipToPrevious()
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                totalDrag += dragAmount
            }
        )
    }
}
