/*
 * Fetches five public most-played song charts over HTTP on the IO dispatcher and turns each into a
 * featured Playlist of Song entries. For each chart it opens a connection with a browser user
 * agent and 5-second timeouts, and parses the JSON only on status 200. It maps each result to a
 * Song, deduplicates the songs through OnlineMusicManager, and picks a cover art URL. The set of
 * used cover URLs is shared across charts, so earlier mixes claim covers first. A chart that fails
 * is logged and skipped, so the result holds only the mixes that succeeded and may be empty.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Results come back in chart order, with gaps wherever a chart returned non-200, threw, or had no
 * songs left after deduplication.
 */
internal suspend fun loadFeaturedMixesLive(): List<Playlist> = withContext(Dispatchers.IO) {
    val resultMixes = mutableListOf<Playlist>()
    // Lives outside the chart loop, so a cover picked for one mix is avoided by every later mix
    // when another cover exists.
    val usedCoverArtUrls = mutableSetOf<String>()

    try {
        val chartConfigs = listOf(
            Pair("Global Top 50", "https://rss.applemarketingtools.com/api/v2/us/music/most-played/25/songs.json"),
            Pair("French Hits Mix", "https://rss.applemarketingtools.com/api/v2/fr/music/most-played/25/songs.json"),
            Pair("Spanish Latino Mix", "https://rss.applemarketingtools.com/api/v2/es/music/most-played/25/songs.json"),
            Pair("Lebanese & Middle East Mix", "https://rss.applemarketingtools.com/api/v2/lb/music/most-played/25/songs.json"),
            Pair("Arab Top Hits", "https://rss.applemarketingtools.com/api/v2/sa/music/most-played/25/songs.json")
        )

        // Advances for every chart, even failed ones, because the increment sits outside the inner
        // try; if the French chart fails, the Spanish mix is still mix_live_2.
        var idx = 0
        for ((mixTitle, rssUrl) in chartConfigs) {
            try {
                val conn = (URL(rssUrl).openConnection() as HttpURLConnection).apply {
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    connectTimeout = 5000
                    readTimeout = 5000
                }

                // Any other status skips this chart without throwing.
                if (conn.responseCode == 200) {
                    val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = JSONObject(jsonStr)
                    val feed = root.optJSONObject("feed")
                    // A missing feed or results key yields an empty array, so the chart produces
                    // zero songs and no playlist.
                    val resultsArray = feed?.optJSONArray("results") ?: JSONArray()
                    val rawMixSongs = mutableListOf<Song>()

                    for (i in 0 until resultsArray.length()) {
                        val obj = resultsArray.getJSONObject(i)
                        // Without an id, the position is used, so the third entry becomes
                        // online_rss_2.
                        val id = obj.optString("id", i.toString())
                        val rawTitle = obj.optString("name", "Track").trim()
                        val rawArtistName = obj.optString("artistName", "Artist").trim()
                        val actualArtistName = OnlineMusicManager.resolveActualTrackArtists(
                            rawArtistName,
                            rawTitle,
                            fallbackArtist = rawArtistName
                        )
                        // Requests the larger artwork size by rewriting the size token; a URL
                        // without that token is kept unchanged, and a missing one stays blank.
                        val coverArtUrl = obj.optString("artworkUrl100", "").replace("100x100bb", "600x600bb")

                        // Every track gets an empty mediaUrl and a fixed durationMs of 210000 (3
                        // min 30 s), whatever the feed says.
                        rawMixSongs.add(
                            Song(
                                id = "online_rss_$id",
                                title = rawTitle,
                                artist = actualArtistName,
                                album = mixTitle,
                                coverArtUrl = coverArtUrl,
                                mediaUrl = "",
                                durationMs = 210_000L,
                                genre = "Featured Mix",
                                false
                            )
                        )
                    }

                    // If deduplication leaves nothing, this chart is dropped.
                    val mixSongs = OnlineMusicManager.deduplicateTrialSongs(rawMixSongs, samePlaylistContext = false)
                    if (mixSongs.isNotEmpty()) {
                        // Prefer a cover that no earlier mix has used yet
                        var mixCover = ""
                        for (song in mixSongs) {
                            if (song.coverArtUrl.isNotBlank() && !usedCoverArtUrls.contains(song.coverArtUrl)) {
                                mixCover = song.coverArtUrl
                                usedCoverArtUrls.add(mixCover)
                                break
                            }
                        }
                        // When every cover is blank or already taken, the first song's cover is
                        // reused without being recorded, so it may repeat or be blank.
                        if (mixCover.isBlank()) {
                            mixCover = mixSongs.first().coverArtUrl
                        }

                        resultMixes.add(
                            Playlist(
                                id = "mix_live_$idx",
                                title = mixTitle,
                                description = "Top 25 Trending Hits • Updated Live",
                                coverArtUrl = mixCover,
                                songIds = mixSongs.map { it.id },
                                songs = mixSongs,
                                creator = "Brivonor Mix"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Catching per chart lets the loop go on to the next chart.
                e.printStackTrace()
            }
            idx++
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    resultMixes
}
