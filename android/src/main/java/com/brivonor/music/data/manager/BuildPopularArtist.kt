/*
 * Builds an Artist from an image URL and a song list, keeping at most five songs. The list passes
 * through OnlineMusicManager.deduplicateTrialSongs, is topped up by fetchMoreSongsForArtist when
 * fewer than five remain, and is filtered again and cut to five.
 */
package com.brivonor.music.data.manager

import com.brivonor.music.data.model.Artist
import com.brivonor.music.data.model.Song

internal suspend fun buildPopularArtist(pair: Pair<String, List<Song>>, artistName: String): Artist {
    val imgUrl = pair.first
    val initialRssSongs = pair.second
    val processedSongs = OnlineMusicManager.deduplicateTrialSongs(initialRssSongs, true, artistName).toMutableList()

    if (processedSongs.size < 5) {
        val ignoredIds = processedSongs.map { it.id }.toSet()
        val additionalSongs = OnlineMusicManager.fetchMoreSongsForArtist(artistName, ignoredIds, 25, processedSongs, false)
        processedSongs.addAll(additionalSongs)
    }
    val finalSongs = OnlineMusicManager.deduplicateTrialSongs(processedSongs, true, artistName).take(5)
    // Characters other than letters, digits, underscore and hyphen become underscores, so "AC/DC"
    // gives the id "popular_artist_AC_DC".
    val artistSlug = artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")

    return Artist(
        id = "popular_artist_$artistSlug",
        name = artistName,
        imageUrl = imgUrl,
        songs = finalSongs
    )
}
