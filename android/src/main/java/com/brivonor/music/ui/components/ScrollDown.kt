/*
 * Scrolls the list forward by a fixed 280 pixels, without animation.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollDown(lazyListState: LazyListState) {
    lazyListState.scrollBy(280f)
}
