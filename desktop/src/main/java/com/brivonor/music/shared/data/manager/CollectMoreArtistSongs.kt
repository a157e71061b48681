/*
 * Searches the public iTunes search API for more songs by an artist and returns only those not
 * already known. Known songs come from the songs passed in, the suggestion cache, excluded ids
 * and, if asked, local songs. They are gathered into id, raw-track-id and media-URL sets before
 * any request is made. One request is sent per search query. Each result must match a target
 * artist and pass the duplicate checks, and each accepted song is added to the exclusion sets so
 * later results and queries skip it. A failed query is logged and skipped, so the result may be
 * empty or partial.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Song
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal fun loadMoreSongsForArtist(
    artistName: String,
    excludeLocalSongs: Boolean,
    existingSongs: List<Song>,
    existingSongIds: Set<String>,
    limit: Int
): List<Song> {
    if (artistName.isBlank()) return emptyList()

    // If splitting leaves no non-blank part, the whole trimmed name is the only target artist.
    val targetArtists = OnlineMusicManager.ARTIST_SPLIT_REGEX.split(artistName)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .ifEmpty { listOf(artistName.trim()) }

    // Songs already known for this artist (cached, local and existing) are excluded from the results
    val cachedSongs = com.brivonor.music.shared.data.manager.ArtistSuggestionsManager.getAllCachedSongsForArtist(artistName)
    val localSongs = if (excludeLocalSongs) OnlineMusicManager.getLocalSongsForArtistName(artistName) else emptyList()
    val allExisting = existingSongs + cachedSongs + localSongs

    val playedAndShownIds = existingSongIds + com.brivonor.music.shared.data.manager.ArtistSuggestionsManager.getExcludedIdsForArtist(artistName) + allExisting.map { it.id }
    // Raw track ids let a known song stored under another id prefix still match the same iTunes
    // track. These sets are mutable because accepted songs are added during the loop.
    val playedAndShownRawTrackIds = playedAndShownIds.mapNotNull { OnlineMusicManager.extractRawOnlineTrackId(it) }.toMutableSet()
    val playedAndShownMediaUrls = allExisting.map { it.mediaUrl.trim() }.filter { it.isNotBlank() }.toMutableSet()

    val collected = mutableListOf<Song>()

    // Several artists give the full name first and then each artist, so two artists mean three
    // requests.
    val searchQueries = if (targetArtists.size > 1) {
        listOf(artistName.trim()) + targetArtists
    } else {
        listOf(artistName.trim())
    }

    // With limit 25 and three queries, 25 / 3 = 8 is raised to 15 per request. The total fetched
    // can therefore exceed limit.
    val fetchLimitPerQuery = if (searchQueries.size > 1) maxOf(limit / searchQueries.size, 15) else limit

    // The sanitized name is part of every song id, so the same track found under a different
    // artist string gets a different id. The raw track id check still catches it.
    val safeArtistName = artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")

    for (query in searchQueries) {
        try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val urlString = "https://itunes.apple.com/search?term=$encodedQuery&media=music&entity=song&limit=$fetchLimitPerQuery"

            val urlObj = URL(urlString)
            val connection = urlObj.openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            connection.connectTimeout = 6000
            connection.readTimeout = 6000

            // A response other than 200 is skipped without logging.
            if (connection.responseCode == 200) {
                val jsonString = connection.inputStream.bufferedReader().use { it.readText() }
                val responseObj = JSONObject(jsonString)
                val resultsArray = responseObj.optJSONArray("results") ?: JSONArray()

                for (i in 0 until resultsArray.length()) {
                    val sjson = resultsArray.getJSONObject(i)
                    val sTitle = sjson.optString("trackName", "").trim()
                    if (sTitle.isBlank()) continue

                    // A result without trackId falls back to its index in the array.
                    val sTrackId = sjson.optLong("trackId", i.toLong()).toString()
                    val songId = "online_itunes_${safeArtistName}_$sTrackId"
                    val itunesArtistName = sjson.optString("artistName", "").trim()
                    val itunesAlbum = sjson.optString("collectionName", "Single").trim()
                    val mediaUrl = sjson.optString("previewUrl", "").trim()

                    val actualArtist = OnlineMusicManager.resolveActualTrackArtists(itunesArtistName, sTitle, itunesAlbum, query)

                    // A result is kept only if some target artist appears, ignoring case, in the
                    // resolved artist or the raw iTunes artist name.
                    val matchesQueryArtist = targetArtists.any { actualArtist.contains(it, ignoreCase = true) || itunesArtistName.contains(it, ignoreCase = true) }

                    // Strong checks: id, raw track id, or media URL
                    val isExactDuplicate =
                        songId in playedAndShownIds ||
                        sTrackId in playedAndShownRawTrackIds ||
                        (mediaUrl.isNotBlank() && mediaUrl in playedAndShownMediaUrls)

                    // Semantic title duplicate check
                    val isSemanticDuplicateExisting = allExisting.any { OnlineMusicManager.areTitlesDuplicate(it.title, sTitle, artistName) }

                    // Also checked against songs accepted earlier in this call, since one track
                    // can come back from several queries.
                    val isSemanticDuplicateCollected = isSemanticDuplicateExisting || collected.any {
                        it.id == songId || OnlineMusicManager.extractRawOnlineTrackId(it.id) == sTrackId || OnlineMusicManager.areTitlesDuplicate(it.title, sTitle, artistName) || (mediaUrl.isNotBlank() && it.mediaUrl == mediaUrl)
                    }

                    if (matchesQueryArtist && !isExactDuplicate && !isSemanticDuplicateCollected) {
                        val rawArtwork = sjson.optString("artworkUrl100", "")
                        // If the size token is absent, the artwork URL is kept unchanged.
                        val properArtworkUrl = rawArtwork.replace("100x100bb", "600x600bb")

                        // The song id is not added here. Later results are compared with it
                        // through the collected list instead.
                        playedAndShownRawTrackIds.add(sTrackId)
                        if (mediaUrl.isNotBlank()) {
                            playedAndShownMediaUrls.add(mediaUrl)
                        }

                        collected.add(
                            Song(
                                id = songId,
                                title = sTitle,
                                artist = actualArtist,
                                album = itunesAlbum.ifBlank { "Single" },
                                coverArtUrl = properArtworkUrl,
                                mediaUrl = mediaUrl,
                                durationMs = 30000,
                                genre = sjson.optString("primaryGenreName", "Artist Discography").ifBlank { "Artist Discography" },
                                isLiked = false
                            )
                        )
                    }

                }
            }
        } catch (e: Exception) {
            // The exception is printed and the loop moves on to the next query.
            e.printStackTrace()
        }
    }

    return collected
}
