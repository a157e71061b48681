package com.brivonor.music.shared.downloader

/**
 * A single resolved audio stream (not yet downloaded).
 */
data class ExtractedStream(
    val title: String,
    val audioUrl: String,
    val bitrate: Int,
    val durationMs: Long,
)
