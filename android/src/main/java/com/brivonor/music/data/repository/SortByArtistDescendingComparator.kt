/*
 * Orders songs by artist name, descending and case-insensitively, by swapping the compared
 * arguments.
 */
package com.brivonor.music.data.repository

import com.brivonor.music.data.model.Song

class SortByArtistDescendingComparator : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int = compareValues(b.artist.lowercase(), a.artist.lowercase())
}
