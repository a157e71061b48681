/*
 * Track details whose highResArtworkUrl swaps the "100x100bb" token for "600x600bb", leaving URLs
 * without it unchanged.
 */
package com.brivonor.music.ui.components

data class TrackMetadata(
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String,
) {
    val highResArtworkUrl: String
        get() = if (artworkUrl.contains("100x100bb")) {
            artworkUrl.replace("100x100bb", "600x600bb")
        } else {
            artworkUrl
        }
}
