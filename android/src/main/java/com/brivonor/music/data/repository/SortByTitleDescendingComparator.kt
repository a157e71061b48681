/*
 * Orders songs by title, descending and case-insensitively, by swapping the compared arguments.
 */
package com.brivonor.music.data.repository

import com.brivonor.music.data.model.Song

class SortByTitleDescendingComparator : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int = compareValues(b.title.lowercase(), a.title.lowercase())
}
