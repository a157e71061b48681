/*
 * Holds one track's metadata and media URL; isLiked is false unless a value is passed.
 */
package com.brivonor.music.shared.data.model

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
