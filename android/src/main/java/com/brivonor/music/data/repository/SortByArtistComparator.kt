/*
 * Orders songs by artist name, ascending and case-insensitively; equal names compare as zero.
 */
package com.brivonor.music.data.repository

import com.brivonor.music.data.model.Song

class SortByArtistComparator : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int = compareValues(a.artist.lowercase(), b.artist.lowercase())
}
