/*
 * Turns an image URL and a first batch of songs into a popular-artist entry holding at most five
 * songs. Duplicates are removed first. If fewer than five remain, up to 25 more are fetched for
 * the artist. The combined list is deduplicated again and cut to its first five.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Song

internal suspend fun buildPopularArtist(
    pair: Pair<String, List<Song>>,
    artistName: String
): Artist {
    val (imgUrl, initialRssSongs) = pair
    val dedupInitial = OnlineMusicManager.deduplicateTrialSongs(initialRssSongs, true, artistName).toMutableList()

    if (dedupInitial.size < 5) {
        val existingIds = dedupInitial.map { it.id }.toSet()
        val extraSongs = OnlineMusicManager.fetchMoreSongsForArtist(
            artistName = artistName,
            existingSongIds = existingIds,
            limit = 25,
            existingSongs = dedupInitial,
            excludeLocalSongs = false
        )
        dedupInitial.addAll(extraSongs)
    }
    val finalFive = OnlineMusicManager.deduplicateTrialSongs(dedupInitial, true, artistName).take(5)
    // Each character outside letters, digits, underscore and hyphen becomes an underscore, so
    // "AC/DC Live" gives "popular_artist_AC_DC_Live".
    val artistId = "popular_artist_${artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")}"
    return Artist(
        id = artistId,
        name = artistName,
        imageUrl = imgUrl,
        songs = finalFive
    )
}
