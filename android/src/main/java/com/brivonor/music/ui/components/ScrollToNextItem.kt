/*
 * Animates the list so the item after index idx sits at the top.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToNextItem(lazyListState: LazyListState, idx: Int) {
    lazyListState.animateScrollToItem(idx + 1)
}
