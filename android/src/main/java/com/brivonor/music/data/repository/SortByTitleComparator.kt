/*
 * Orders songs by title, ascending and case-insensitively; equal titles compare as zero.
 */
package com.brivonor.music.data.repository

import com.brivonor.music.data.model.Song

class SortByTitleComparator : Comparator<Song> {
    override fun compare(a: Song, b: Song): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
