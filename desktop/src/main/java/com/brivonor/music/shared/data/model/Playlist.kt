/*
 * Holds playlist details; songIds and songs both default to empty lists, and nothing here keeps
 * the two in step.
 */
package com.brivonor.music.shared.data.model

data class Playlist(
    val id: String,
    val title: String,
    val description: String,
    val coverArtUrl: String,
    val songIds: List<String> = emptyList(),
    val songs: List<Song> = emptyList(),
    val creator: String = "Brivonor"
)
