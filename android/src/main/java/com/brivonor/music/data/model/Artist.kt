/*
 * Data class with read-only fields for an artist's id, name, image URL and embedded Song list.
 */
package com.brivonor.music.data.model

data class Artist(
    val id: String,
    val name: String,
    val imageUrl: String,
    val songs: List<Song>
)
