/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package com.brivonor.music.ui.components

fun <T> itemKeyAdapter(items: List<T>, key: (T) -> Any): (Int) -> Any = { index ->
key(items[index])
}
