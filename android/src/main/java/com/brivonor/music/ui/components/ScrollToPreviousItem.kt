/*
 * Animates the list so the item before index idx sits at the top.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToPreviousItem(lazyListState: LazyListState, idx: Int) {
    lazyListState.animateScrollToItem(idx - 1)
}
