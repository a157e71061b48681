/*
 * Looks up items[index] and applies key; an out-of-range index throws.
 */
package com.brivonor.music.ui.components

private class ItemKeyAt<Key>(
    private val key: (Any?) -> Key,
    private val items: List<Any?>
) : (Int) -> Key {
    override fun invoke(index: Int): Key = key(items[index])
}
