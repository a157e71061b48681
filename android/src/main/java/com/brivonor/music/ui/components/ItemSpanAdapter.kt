/*
 * Converts a per-item grid span lambda into index-based form, passing the span scope through as
 * receiver so the item lambda keeps access to it.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

fun <T> itemSpanAdapter(
    items: List<T>,
    span: LazyGridItemSpanScope.(T) -> GridItemSpan
): LazyGridItemSpanScope.(Int) -> GridItemSpan = {
span(
                        this, items[it]
                    )
}
