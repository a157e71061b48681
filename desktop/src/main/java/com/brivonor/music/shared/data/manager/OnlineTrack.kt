/*
 * Holds one online track's identity, text details, artwork, stream and download addresses,
 * duration, genre and bitrate.
 */
package com.brivonor.music.shared.data.manager

data class OnlineTrack(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val coverArtUrl: String,
    val streamUrl: String,
    val downloadUrl: String,
    val durationMs: Long,
    val genre: String,
    val bitrateKbps: Int = 320
)
