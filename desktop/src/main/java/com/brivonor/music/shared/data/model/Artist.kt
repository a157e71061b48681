/*
 * Holds one artist's id, name and image URL, with their songs inline.
 */
package com.brivonor.music.shared.data.model

data class Artist(
    val id: String,
    val name: String,
    val imageUrl: String,
    val songs: List<Song>
)
