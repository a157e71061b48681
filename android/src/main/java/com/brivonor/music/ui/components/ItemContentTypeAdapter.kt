/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package com.brivonor.music.ui.components

fun <T> itemContentTypeAdapter(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? = { index ->
contentType(items[index])
}
