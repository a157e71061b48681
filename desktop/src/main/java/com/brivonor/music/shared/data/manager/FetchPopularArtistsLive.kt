/*
 * Builds popular artists from Apple's most-played songs chart feed on the IO dispatcher. The songs
 * are grouped by the chart's artist name, with up to five distinct songs kept per artist. Each
 * group is then built into an Artist concurrently, and only artists that have songs are returned.
 * Any failure gives an empty list.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun OnlineMusicManager.loadPopularArtistsLive(): List<Artist> = withContext(Dispatchers.IO) {
    val discoveryList = java.util.ArrayList<Artist>()
    try {
        val rssUrl = "https://rss.applemarketingtools.com/api/v2/us/music/most-played/50/songs.json"
        val url = java.net.URL(rssUrl)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        conn.connectTimeout = 6000
        conn.readTimeout = 6000

        if (conn.responseCode == 200) {
            val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
            val root = org.json.JSONObject(jsonStr)
            val feed = root.optJSONObject("feed")
            // A reply without feed or results gives an empty array, so the loop is skipped and an
            // empty list comes back.
            val resultsArray = feed?.optJSONArray("results") ?: org.json.JSONArray()

            // The linked map keeps artists in the order they first appear in the chart, and the
            // first song's cover becomes the artist's cover.
            val artistMap = linkedMapOf<String, Pair<String, MutableList<Song>>>()
            for (i in 0 until resultsArray.length()) {
                val obj = resultsArray.getJSONObject(i)
                val trackId = obj.optString("id", i.toString())
                val title = obj.optString("name", "Track").trim()

                val rawArtistName = obj.optString("artistName", "Artist").trim()
                val resolvedSongArtist = resolveActualTrackArtists(
                    rawArtistName,
                    title,
                    fallbackArtist = rawArtistName
                )

                val coverRaw = obj.optString("artworkUrl100", "")
                // Asks for 600x600 artwork instead of 100x100; a URL without "100x100bb" is kept
                // unchanged.
                val coverLarge = coverRaw.replace("100x100bb", "600x600bb")

                val song = Song(
                    id = "online_rss_$trackId",
                    title = title,
                    artist = resolvedSongArtist,
                    album = "Top Charts",
                    coverArtUrl = coverLarge,
                    mediaUrl = "",
                    durationMs = 210000L,
                    genre = "Top Hit",
                    isLiked = false
                )

                // Route strictly under the primary artist name
                if (rawArtistName.isNotBlank() && !rawArtistName.equals("Various Artists", true)) {
                    val entry = artistMap.getOrPut(rawArtistName) { Pair(coverLarge, mutableListOf()) }
                    val isDuplicateInEntry = entry.second.any {
                        it.id == song.id || extractRawOnlineTrackId(it.id) == trackId || areTitlesDuplicate(it.title, song.title, rawArtistName)
                    }
                    // Each artist keeps at most five songs, so a sixth entry by the same artist is
                    // dropped. A song whose id, raw track id or title matches a kept one is
                    // dropped too.
                    if (entry.second.size < 5 && !isDuplicateInEntry) {
                        entry.second.add(song)
                    }
                }
            }

            // Build each artist concurrently on the IO dispatcher
            val builtArtists = coroutineScope {
                // awaitAll returns artists in map order. If one build throws, the whole block
                // fails, nothing is added, and the empty list is returned.
                artistMap.entries.map { (artistName, pair) ->
                    async(Dispatchers.IO) {
                        buildPopularArtist(pair, artistName)
                    }
                }.awaitAll()
            }
            discoveryList.addAll(builtArtists.filter { it.songs.isNotEmpty() })
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return@withContext discoveryList
}
