package com.brivonor.music.data.model

/**
 * songIds and songs both default empty; nothing here keeps them in step.
 */
data class Playlist(
    val id: String,
    val title: String,
    val description: String,
    val coverArtUrl: String,
    val songIds: List<String> = emptyList(), // IDs of songs in this playlist
    val songs: List<Song> = emptyList(),
    val creator: String = "Spotify"
)
