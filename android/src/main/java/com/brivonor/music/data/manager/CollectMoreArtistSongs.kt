/*
 * Queries the iTunes Search API for an artist's songs and returns only tracks not already known.
 * Known songs come from the caller, the artist suggestion cache and, when requested, local songs.
 * Their ids, raw track ids and preview URLs seed sets that each accepted track extends, so later
 * queries skip it too. A failing query is logged and the loop continues, so the result may be
 * partial or empty.
 */
package com.brivonor.music.data.manager

import android.util.Log
import com.brivonor.music.data.model.Song
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * iTunes artist query + dedupe (body of OnlineMusicManager.fetchMoreSongsForArtist).
 */
internal fun loadMoreSongsForArtist(
    artistName: String,
    excludeLocalSongs: Boolean,
    existingSongs: List<Song>,
    existingSongIds: Set<String>,
    limit: Int
): List<Song> {
    // A blank name returns an empty list before any cache lookup or request.
    if (artistName.isBlank()) return emptyList()
    // Splitting gives the separate artists of a collaboration; if no non-blank part survives, the
    // trimmed full name is the only target.
    val targetArtists = OnlineMusicManager.ARTIST_SPLIT_REGEX.split(artistName).map { it.trim() }.filter { it.isNotBlank() }
        .ifEmpty { listOf(artistName.trim()) }
    
    val cachedSongs = ArtistSuggestionsManager.getAllCachedSongsForArtist(artistName)
    val localSongs = if (excludeLocalSongs) OnlineMusicManager.getLocalSongsForArtistName(artistName) else emptyList()
    val allExisting = existingSongs + cachedSongs + localSongs
    
    val ignoredIds = existingSongIds + ArtistSuggestionsManager.getExcludedIdsForArtist(artistName)
    val allIgnoredIds = ignoredIds + allExisting.map { it.id }
    // Raw track ids are compared with iTunes trackId strings below; ids that
    // extractRawOnlineTrackId maps to null stay out of this set.
    val addedRawIds = allIgnoredIds.mapNotNull { OnlineMusicManager.extractRawOnlineTrackId(it) }.toMutableSet()
    val addedUrls = allExisting.map { it.mediaUrl.trim() }.filter { it.isNotBlank() }.toMutableSet()
    

    
    val newResults = mutableListOf<Song>()

    // A collaboration is searched whole first and then per artist; a single artist gets one query.
    val searchQueries = if (targetArtists.size > 1) {
        listOf(artistName.trim()) + targetArtists
    } else {
        listOf(artistName.trim())
    }
    // With several queries (collabs), split the limit across them, at least 15 per query
    val perfetch = if (searchQueries.size > 1) (limit / searchQueries.size).coerceAtLeast(15) else limit

    // Every id uses the full name's slug, whichever query found the track.
    val normalizedArtistId = artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")

    for (queryName in searchQueries) {
        try {
            val encodedArtist = URLEncoder.encode(queryName, "UTF-8")
            val apiUrl = "https://itunes.apple.com/search?term=$encodedArtist&media=music&entity=song&limit=$perfetch"
            
            val url = URL(apiUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            
            // A non-200 response adds nothing and is not logged; only thrown exceptions reach the
            // catch.
            if (conn.responseCode == 200) {
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(jsonStr)
                val results = json.optJSONArray("results") ?: JSONArray()

            for (i in 0 until results.length()) {
                val trackJson = results.getJSONObject(i)
                val trackName = trackJson.optString("trackName", "").trim()
                if (trackName.isBlank()) continue

                // Without a trackId the result index is used, so that id is unique only within one
                // response.
                val trackId = trackJson.optLong("trackId", i.toLong()).toString()
                val rawSongId = "online_itunes_${normalizedArtistId}_$trackId"

                val trackArtistName = trackJson.optString("artistName", "").trim()
                val collectionName = trackJson.optString("collectionName", "Single").trim()
                val previewUrl = trackJson.optString("previewUrl", "").trim()
                val realTrackArtistName = OnlineMusicManager.resolveActualTrackArtists(trackArtistName, trackName, collectionName, queryName)
                
                // For mashups, the artistName might include collaborators. Check if ANY target artist is matched.
                val isTrackArtistValid = targetArtists.any { artist ->
                    realTrackArtistName.contains(artist, ignoreCase = true) || trackArtistName.contains(artist, ignoreCase = true)
                }

                // Compares with songs accepted earlier in this call, including from earlier
                // queries, by id, raw track id, duplicate title or preview URL.
                val alreadyLoaded = newResults.any { 
                    it.id == rawSongId || 
                    OnlineMusicManager.extractRawOnlineTrackId(it.id) == trackId || 
                    OnlineMusicManager.areTitlesDuplicate(it.title, trackName, artistName) || 
                    (previewUrl.isNotBlank() && it.mediaUrl == previewUrl)
                }

                // A track is kept only if it matches no known song and at least one target artist
                // appears in either artist string.
                if (allIgnoredIds.contains(rawSongId) || 
                    addedRawIds.contains(trackId) || 
                    (previewUrl.isNotBlank() && addedUrls.contains(previewUrl)) || 
                    alreadyLoaded ||
                    allExisting.any { OnlineMusicManager.areTitlesDuplicate(it.title, trackName, artistName) }
                ) {
                    continue
                }
                if (!isTrackArtistValid) continue

                val rawArtworkUrl = trackJson.optString("artworkUrl100", "")
                // Swapping the 100x100bb size token asks for 600-pixel artwork; URLs without that
                // token stay unchanged.
                val highResArtwork = rawArtworkUrl.replace("100x100bb", "600x600bb")
                
                addedRawIds.add(trackId)
                if (previewUrl.isNotBlank()) addedUrls.add(previewUrl)
                
                newResults.add(
                    Song(
                        id = rawSongId,
                        title = trackName,
                        artist = realTrackArtistName,
                        album = collectionName.ifBlank { "Single" },
                        coverArtUrl = highResArtwork,
                        mediaUrl = previewUrl,
                        durationMs = trackJson.optLong("trackTimeMillis", 210_000L),
                        genre = trackJson.optString("primaryGenreName", "Artist Discography").ifBlank { "Artist Discography" }
                    )
                )
            }
        }
    } catch (ex: Exception) {
        // One failing query does not stop the others, and songs gathered so far are kept.
        Log.e("OnlineMusic", "Failed to fetch songs for artist query $queryName", ex)
    }
    }
    return newResults
}
