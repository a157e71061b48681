/*
 * Turns an item-based content-type function into one that takes an index into items.
 */
package com.brivonor.music.ui.components

private class ItemContentTypeAt<ContentType>(
    private val contentType: (Any?) -> ContentType,
    private val items: List<Any?>
) : (Int) -> ContentType {
    override fun invoke(index: Int): ContentType = contentType(items[index])
}
