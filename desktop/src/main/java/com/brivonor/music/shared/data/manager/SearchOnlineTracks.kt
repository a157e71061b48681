/*
 * Searches three online sources for tracks that match a query and merges them into one list of
 * OnlineTrack without duplicates. An Apple chart RSS feed is read first, but only for known chart
 * keywords. Then one or more iTunes Search terms are run in order, and Jamendo is queried last.
 * Every candidate track goes through resolveActualTrackArtists and is checked against the tracks
 * already collected, so a track from an earlier source wins over the same track found later. After
 * each source that adds tracks, the optional callback receives a snapshot of the whole list so
 * far. The full list is then returned.
 */
package com.brivonor.music.shared.data.manager

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs all network work inside Dispatchers.IO, so the blocking HttpURLConnection calls stay off
 * the caller's thread, and onLiveTracksBatch is called from that IO context. Each source sits in
 * its own try/catch, so a timeout or bad JSON from one source only prints a stack trace and the
 * next source still runs.
 */
suspend fun OnlineMusicManager.loadOnlineTracks(
    query: String,
    onLiveTracksBatch: ((List<OnlineTrack>) -> Unit)? = null
): List<OnlineTrack> = withContext(Dispatchers.IO) {
    // This single list is shared by all three sources; both the duplicate checks and every
    // callback snapshot read from it.
    val results = mutableListOf<OnlineTrack>()
    // A blank query returns the empty list at once: no request is made and the callback is never
    // called.
    if (query.isBlank()) return@withContext results

    // The trimmed, lowercased query is the key for every `when` lookup and the Jamendo tag check,
    // so "  Rock " matches "rock".
    val queryLower = query.trim().lowercase()
    // Only free-text searches use the form-encoded query. For example, "Daft Punk" becomes
    // "Daft+Punk", which gives the iTunes terms "Daft+Punk" and "Daft+Punk+hits".
    val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")


    // Only chart keywords select a regional most-played feed, and several keywords can share one
    // feed. Any other query gives null, and the RSS step is skipped.
    val appleRssUrl = when (queryLower) {
        // Global music trending charts
        "global top 50", "global_top_50", "top world", "global top 50 mix",
        "viral hits", "chart_viral",
        "chart_world", "rising hits" ->
            "https://rss.applemarketingtools.com/api/v2/us/music/most-played/50/songs.json"

        // Regional trending charts
        "top lebanon", "chart_lebanon" ->
            "https://rss.applemarketingtools.com/api/v2/lb/music/most-played/50/songs.json"

        "top arab" ->
            "https://rss.applemarketingtools.com/api/v2/sa/music/most-played/50/songs.json"

        "top spanish", "chart_spanish" ->
            "https://rss.applemarketingtools.com/api/v2/es/music/most-played/50/songs.json"

        "top france" ->
            "https://rss.applemarketingtools.com/api/v2/fr/music/most-played/50/songs.json"

        "chart_rising" ->
            "https://rss.applemarketingtools.com/api/v2/us/music/most-played/50/songs.json"

        "chart_arab" ->
            "https://rss.applemarketingtools.com/api/v2/sa/music/most-played/50/songs.json"

        "chart_france" ->
            "https://rss.applemarketingtools.com/api/v2/fr/music/most-played/50/songs.json"

        else -> null
    }

    // Both timeouts are 8000 ms, so this step can block for up to about 8 s to connect and another
    // 8 s per read stall.
    if (appleRssUrl != null) {
        try {
            val rssConnection = URL(appleRssUrl).openConnection() as HttpURLConnection
            rssConnection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            rssConnection.connectTimeout = 8000
            rssConnection.readTimeout = 8000
            
            // A non-200 response is skipped without an error, and no callback is sent for this
            // source.
            if (rssConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val stream = rssConnection.inputStream
                val root = JSONObject(stream.bufferedReader().use { it.readText() })
                val feed = root.optJSONObject("feed")
                // If "feed" or "results" is missing, the code falls back to an empty array, so the
                // loop runs zero times.
                val resultsArray = feed?.optJSONArray("results") ?: JSONArray()
                for (i in 0 until resultsArray.length()) {
                    val trackObj = resultsArray.getJSONObject(i)
                    // When an entry has no "id", its index in the feed is used, giving ids such as
                    // "online_rss_0".
                    val id = trackObj.optString("id", i.toString())
                    val title = trackObj.optString("name", "Unknown Track")
                    val rawArtist = trackObj.optString("artistName", "Unknown Artist")

                    // Resolve the actual track artists; the album argument keeps its default
                    val resolvedArtist = resolveActualTrackArtists(rawArtist, title, fallbackArtist = rawArtist)

                    // Upgrade cover art to 600x600
                    val cover = trackObj.optString("artworkUrl100", "").replace("100x100bb", "600x600bb")
                    // The first listed genre name becomes the genre. If there are no genres, the
                    // raw query is used instead.
                    val genresArray = trackObj.optJSONArray("genres")
                    val mainGenre = genresArray?.optJSONObject(0)?.optString("name", query) ?: query

                    // A track counts as a duplicate only when areTitlesDuplicate accepts the
                    // titles and the resolved artists also match ignoring case. Entries from the
                    // same feed are checked against each other as well.
                    val isDupe = results.any { existing ->
                        areTitlesDuplicate(existing.title, title, rawArtist) &&
                                existing.artist.equals(resolvedArtist, ignoreCase = true)
                    }

                    // RSS chart tracks have no stream or download URL. They also get a fixed
                    // duration of 210 000 ms and the album name "Top Charts".
                    if (!isDupe) {
                        results.add(
                            OnlineTrack(
                                id = "online_rss_$id",
                                title = title,
                                artist = resolvedArtist,
                                album = "Top Charts",
                                coverArtUrl = cover.takeIf { it.isNotBlank() } ?: "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=500&q=80",
                                streamUrl = "",
                                downloadUrl = "",
                                durationMs = 210_000L,
                                genre = mainGenre,
                                bitrateKbps = 320
                            )
                        )
                    }
                }
                // Dispatch RSS Apple charts batch immediately
                onLiveTracksBatch?.invoke(results.toList())
            }
        } catch (e: Exception) {
            // This callback runs after any 200 response, even when the feed gave no tracks, so it
            // can send an empty list.
            e.printStackTrace()
        }
    }

    // The preset terms are already in URL form, with "+" between words, and are placed in the URL
    // as they are. Any query not listed here falls back to two encoded terms: the query itself and
    // the query plus "+hits".
    val itunesSearchTerms = when (queryLower) {
        "pop", "cat_1" -> listOf("pop+hits", "top+pop")
        "hiphop", "hip-hop", "cat_2" -> listOf("hiphop+hits", "rap+hits")
        "rock", "cat_3" -> listOf("rock+hits", "classic+rock")
        "edm & dance", "cat_4" -> listOf("edm+dance", "house+dance+hits")
        "r&b / soul", "cat_5" -> listOf("rnb+soul", "soul+rnb+hits")
        "chill", "cat_6" -> listOf("chill+vibes", "lofi+chill")
        "indie", "cat_7" -> listOf("indie+rock+hits", "indie+pop+hits", "indie+music")
        "workout", "cat_8" -> listOf("workout+gym+music", "fitness+edm")
        "focus", "cat_9" -> listOf("study+focus+instrumental", "ambient+focus")
        "jazz", "cat_10" -> listOf("jazz+classics", "smooth+jazz")
        "k-pop", "kpop", "cat_11" -> listOf("kpop+hits", "bts+blackpink")
        "classical", "cat_12" -> listOf("classical+masterpieces", "orchestra")
        "afrobeats", "cat_13" -> listOf("afrobeats+top+hits", "afro+pop")

        "global top 50", "global_top_50", "top world", "global top 50 mix", "chart_world" ->
            listOf("top+global+hits", "global+top+50", "world+chart+hits")
        "rising hits", "chart_rising" ->
            listOf("rising+trending+hits", "new+music+hits")
        "viral hits", "chart_viral" ->
            listOf("viral+top+hits", "trending+hits")

        "top lebanon", "chart_lebanon" ->
            listOf("lebanese+top+hits", "beirut+top+music")
        "top spanish", "chart_spanish" ->
            listOf("spanish+top+hits", "latin+top+hits", "reggaeton+hits")
        "top arab", "chart_arab" ->
            listOf("arabic+top+hits", "arabic+pop+hits")
        "top france", "chart_france" ->
            listOf("french+top+hits", "top+50+france")

        "gaming hits", "chart_gaming" ->
            listOf("gaming+soundtrack+electronic", "gaming+music+mix")
        "top levant", "chart_levant" ->
            listOf("arabic+levant+hits", "levantine+music")
        else -> listOf(encodedQuery, "$encodedQuery+hits")
    }

    // The terms run one after another. Tracks from earlier terms and from the RSS step take
    // priority in the duplicate check.
    for (term in itunesSearchTerms) {
        try {
            // Each term asks for at most 50 song results, so one search can add at most 50 × the
            // number of terms tracks before Jamendo runs.
            val itunesUrl = "https://itunes.apple.com/search?term=$term&entity=song&limit=50"
            val connection = URL(itunesUrl).openConnection() as HttpURLConnection
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            connection.connectTimeout = 8000
            connection.readTimeout = 8000

            // As in the RSS step, a non-200 reply for one term skips only that term.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val stream: InputStream = connection.inputStream
                val jsonObj = JSONObject(stream.bufferedReader().use { it.readText() })
                val resultsArray = jsonObj.optJSONArray("results") ?: JSONArray()

                // The batch for this term is used only to decide whether to notify the callback.
                // The callback itself gets the whole combined list.
                val termBatch = mutableListOf<OnlineTrack>()
                for (i in 0 until resultsArray.length()) {
                    val trackObj = resultsArray.getJSONObject(i)
                    // When "trackId" is missing, the result's index is used, so ids from different
                    // terms can clash in that case.
                    val trackId = trackObj.optLong("trackId", i.toLong()).toString()
                    val title = trackObj.optString("trackName", "Unknown Track")
                    val rawArtist = trackObj.optString("artistName", "Unknown Artist")
                    val albumTitle = trackObj.optString("collectionName", "Single")

                    // Resolve the actual track artists
                    val resolvedArtist = resolveActualTrackArtists(rawArtist, title, albumTitle, rawArtist)

                    // The artwork URL is switched to https, and its size is raised from 100x100 to
                    // 600x600 by rewriting the size part of the URL.
                    val coverArtUrl = trackObj.optString("artworkUrl100", "")
                        .replace("http://", "https://")
                        .replace("100x100bb", "600x600bb")
                    val previewUrl = trackObj.optString("previewUrl", "")
                    // Every iTunes track gets the same 30 000 ms duration, and its preview URL is
                    // used as both the stream and the download URL, whatever the real track length
                    // is.
                    val durationMs = 30000L
                    val genre = trackObj.optString("primaryGenreName", query)

                    // iTunes results are checked against everything already collected, including
                    // RSS tracks and earlier terms.
                    val isDuplicate = results.any { existing ->
                        areTitlesDuplicate(existing.title, title, rawArtist) &&
                                existing.artist.equals(resolvedArtist, ignoreCase = true)
                    }

                    if (!isDuplicate) {
                        val track = OnlineTrack(
                            id = "online_itunes_$trackId",
                            title = title,
                            artist = resolvedArtist,
                            album = albumTitle,
                            coverArtUrl = coverArtUrl.takeIf { it.isNotBlank() } ?: "https://images.unsplash.com/photo-1445985543468-390883475a7b?w=500&q=80",
                            streamUrl = previewUrl,
                            downloadUrl = previewUrl,
                            durationMs = durationMs,
                            genre = genre,
                            bitrateKbps = 320
                        )
                        results.add(track)
                        termBatch.add(track)
                    }
                }
                // The callback is sent only when this term added at least one new track, so the
                // caller never gets a repeated, unchanged snapshot from iTunes.
                if (termBatch.isNotEmpty()) {
                    // Dispatch the accumulated results to the live batch callback
                    onLiveTracksBatch?.invoke(results.toList())
                }
            }
        } catch (e: Exception) {
            // An error on one term is printed, and the loop moves on to the next term.
            e.printStackTrace()
        }
    }

    // Final source: Jamendo API
    try {
        // Only these exact keys use a tag search sorted by popularity. Other queries, including
        // most "cat_" ids, use a text search.
        val isCuratedGenre = queryLower in listOf(
            "pop", "rock", "hip-hop", "hiphop", "chill", "indie", "cat_7",
            "workout", "focus", "jazz", "classical", "k-pop", "edm", "afrobeats"
        )
        val urlString = if (isCuratedGenre) {
            // Hyphens and spaces are removed to form the tag. For example, "hip-hop" becomes
            // "hiphop" and "k-pop" becomes "kpop", while "cat_7" maps to "indie".
            val tagName = if (queryLower == "cat_7") "indie" else queryLower.replace("-", "").replace(" ", "")
            "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&format=json&limit=50&tags=$tagName&order=popularity_total&audioformat=mp32"
        } else {
            "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&format=json&limit=50&search=$encodedQuery&audioformat=mp32"
        }
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        )
        connection.connectTimeout = 8000
        connection.readTimeout = 8000

        // As with the other sources, a non-200 Jamendo reply is ignored and the list collected so
        // far is still returned.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val stream: InputStream = connection.inputStream
            val jsonObj = JSONObject(stream.bufferedReader().use { it.readText() })
            val resultsArray = jsonObj.optJSONArray("results") ?: JSONArray()

            val jamendoBatch = mutableListOf<OnlineTrack>()
            for (i in 0 until resultsArray.length()) {
                val trackObj = resultsArray.getJSONObject(i)
                // When "id" is missing, the index is used with a prefix, for example "jam_3",
                // which gives the id "online_jam_jam_3".
                val trackId = trackObj.optString("id", "jam_$i")
                val title = trackObj.optString("name", "Unknown Track")
                val rawArtist = trackObj.optString("artist_name", "Unknown Artist")
                val albumTitle = trackObj.optString("album_name", "Jamendo Release")

                val resolvedArtist = resolveActualTrackArtists(rawArtist, title, albumTitle, rawArtist)

                // "album_image" is preferred, "image" is the fallback, and the result is switched
                // to https.
                val coverArtUrl = trackObj.optString("album_image", trackObj.optString("image", ""))
                    .replace("http://", "https://")
                // "audiodl" is preferred over "audio", and the chosen URL serves as both the
                // stream and the download link.
                val streamUrl = trackObj.optString("audiodl", trackObj.optString("audio", ""))
                // Jamendo gives the duration in seconds. When it is missing, 180 is used, which
                // gives 180 000 ms.
                val durationMs = trackObj.optLong("duration", 180) * 1000L

                // Tracks without any audio URL are dropped before the duplicate check, so every
                // Jamendo track in the list can be played.
                if (streamUrl.isNotBlank()) {
                    val isDuplicate = results.any { existing ->
                        areTitlesDuplicate(existing.title, title, rawArtist) &&
                                existing.artist.equals(resolvedArtist, ignoreCase = true)
                    }

                    if (!isDuplicate) {
                        val track = OnlineTrack(
                            id = "online_jam_$trackId",
                            title = title,
                            artist = resolvedArtist,
                            album = albumTitle,
                            coverArtUrl = coverArtUrl.takeIf { it.isNotBlank() } ?: "https://images.unsplash.com/photo-1445985543468-390883475a7b?w=500&q=80",
                            streamUrl = streamUrl,
                            downloadUrl = streamUrl,
                            durationMs = durationMs,
                            genre = query.replaceFirstChar { it.uppercase() },
                            bitrateKbps = 320
                        )
                        results.add(track)
                        jamendoBatch.add(track)
                    }
                }
            }
            if (jamendoBatch.isNotEmpty()) {
                // The last callback fires only if Jamendo added new tracks, and like the others it
                // sends the whole combined list.
                onLiveTracksBatch?.invoke(results.toList())
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // The list holds RSS tracks first, then iTunes tracks in term order, then Jamendo tracks. It
    // can be empty if every source failed or returned nothing.
    return@withContext results
}
