/*
 * Holds metadata, cover art, and stream and download links for one online track; bitrate defaults
 * to 320 kbps.
 */
package com.brivonor.music.data.manager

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
