/*
 * Holds a track's title, artist, album and artwork address, and derives a larger artwork address
 * by swapping the size token.
 */
package com.brivonor.music.shared.data.manager

data class TrackMetadata(
    val title: String,
    val artist: String,
    val album: String = "Single",
    val artworkUrl: String = ""
) {
    // 将 100x100 的封面地址替换为 600x600 的高清版本
    val highResArtworkUrl: String
        get() = if (artworkUrl.isNotBlank()) artworkUrl.replace("100x100bb", "600x600bb") else ""
}
