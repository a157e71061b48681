/*
 * Track metadata with cover and media URLs, a Long duration, and isLiked defaulting to false.
 */
package com.brivonor.music.data.model

data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val coverArtUrl: String,
    val mediaUrl: String,
    val durationMs: Long,
    val genre: String,
    val isLiked: Boolean = false
)
