/*
 * Copies track metadata, swapping a 100x100bb artwork size token for 600x600bb.
 */
package com.brivonor.music.downloader

data class PendingTrackMetadata(
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl600: String,
    val selectedQuality: AudioQuality? = null
) {
    fun withHighResArtwork(): PendingTrackMetadata {
        // A URL without the token is returned unchanged, so calling this twice gives the same
        // result.
        val highResUrl = if (artworkUrl600.contains("100x100bb")) {
            artworkUrl600.replace("100x100bb", "600x600bb")
        } else {
            artworkUrl600
        }
        return copy(artworkUrl600 = highResUrl)
    }
}
