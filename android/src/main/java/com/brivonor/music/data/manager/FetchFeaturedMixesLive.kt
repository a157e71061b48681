/*
 * Builds live "featured mix" playlists from five country song charts fetched as JSON from a public
 * chart feed, running on the IO dispatcher. Each chart is downloaded, its entries become Song
 * objects, duplicates are removed through OnlineMusicManager, and a Playlist is added if any songs
 * remain. A set of cover URLs is shared across iterations, so earlier charts in the list get first
 * pick of artwork. A failing chart is logged and skipped, and the mixes gathered so far are still
 * returned.
 */
package com.brivonor.music.data.manager

import android.util.Log
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mixes come back in config order; charts that fail, answer with a non-200 code or yield no songs
 * are left out, so the list may be empty.
 */
suspend fun loadFeaturedMixes(): List<Playlist> = withContext(Dispatchers.IO) {
    val mixes = mutableListOf<Playlist>()
    // Covers already claimed by earlier mixes, used to give each mix a distinct image where
    // possible.
    val uniqueCoverArts = mutableSetOf<String>()

    try {
        val chartConfigs = listOf(
            Pair("Global Top 50", "https://rss.applemarketingtools.com/api/v2/us/music/most-played/25/songs.json"),
            Pair("French Hits Mix", "https://rss.applemarketingtools.com/api/v2/fr/music/most-played/25/songs.json"),
            Pair("Spanish Latino Mix", "https://rss.applemarketingtools.com/api/v2/es/music/most-played/25/songs.json"),
            Pair("Lebanese & Middle East Mix", "https://rss.applemarketingtools.com/api/v2/lb/music/most-played/25/songs.json"),
            Pair("Arab Top Hits", "https://rss.applemarketingtools.com/api/v2/sa/music/most-played/25/songs.json")
        )

        // The id suffix follows the chart's position, not the count of successes, so if the second
        // chart fails the ids run mix_live_0, mix_live_2 and so on.
        for ((mixIdx, config) in chartConfigs.withIndex()) {
            val (name, url) = config
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Any other status skips the chart without logging.
                if (connection.responseCode == 200) {
                    val jsonStr = connection.inputStream.bufferedReader().use { it.readText() }
                    val feed = JSONObject(jsonStr).optJSONObject("feed")
                    // A missing feed or results key becomes an empty array, which gives zero songs
                    // and no mix.
                    val results = feed?.optJSONArray("results") ?: JSONArray()

                    val songs = mutableListOf<Song>()
                    for (i in 0 until results.length()) {
                        val obj = results.getJSONObject(i)
                        val titleStr = obj.optString("name", "Track").trim()
                        val singerStr = obj.optString("artistName", "Artist").trim()
                        val actualSinger = OnlineMusicManager.resolveActualTrackArtists(singerStr, titleStr, fallbackArtist = singerStr)
                        // Replacing the size token requests larger artwork; a URL without it is
                        // kept as is, and a missing one stays empty.
                        val artworkUrl = obj.optString("artworkUrl100", "").replace("100x100bb", "600x600bb")

                        // The id falls back to the loop index when the entry has none; every track
                        // gets an empty media URL and 210000 ms (3 min 30 s).
                        songs.add(
                            Song(
                                id = "online_rss_${obj.optString("id", i.toString())}",
                                title = titleStr,
                                artist = actualSinger,
                                album = name,
                                coverArtUrl = artworkUrl,
                                mediaUrl = "",
                                durationMs = 210000L,
                                genre = "Featured Mix",
                                isLiked = false
                            )
                        )
                    }

                    val uniqueSongs = OnlineMusicManager.deduplicateTrialSongs(songs, false)
                    if (uniqueSongs.isNotEmpty()) {
                        // Prefer a cover not already used by another mix, else fall back to the first song's.
                        var coverArt = ""
                        for (song in uniqueSongs) {
                            if (song.coverArtUrl.isNotBlank() && !uniqueCoverArts.contains(song.coverArtUrl)) {
                                coverArt = song.coverArtUrl
                                uniqueCoverArts.add(coverArt)
                                break
                            }
                        }
                        // All covers may already be taken, so the first song's cover is reused,
                        // which can repeat another mix's image or be blank.
                        if (coverArt.isBlank()) {
                            coverArt = uniqueSongs.first().coverArtUrl
                        }

                        mixes.add(
                            Playlist(
                                id = "mix_live_$mixIdx",
                                title = name,
                                description = "Top 25 Trending Hits • Updated Live",
                                coverArtUrl = coverArt,
                                songIds = uniqueSongs.map { it.id },
                                songs = uniqueSongs,
                                creator = "Brivonor Mix"
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Logged as a warning so the loop moves on to the next chart.
                Log.w("OnlineMusic", "Failed to fetch mix ${name}", e)
            }
        }
    } catch (e: Exception) {
        // Reached only by errors outside the per-chart handling.
        Log.e("OnlineMusic", "Failed to fetch live featured mixes", e)
    }
    mixes
}
