/*
 * Builds a merged list of online tracks for a search query by querying up to three public
 * catalogues in a fixed order: an Apple Music most-played RSS chart (only for known chart names),
 * one or more iTunes Search requests, then one Jamendo request. All sources append into one shared
 * `results` list, and each new track is checked for duplicates against everything already
 * collected, so earlier sources win. After a source contributes, `onLiveTracksBatch` receives a
 * snapshot of the whole list so far, letting callers show partial results early. Every request is
 * blocking `HttpURLConnection` I/O, so on Android the function has to run off the main thread.
 */
package com.brivonor.music.data.manager

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun searchTracks(
    query: String,
    onLiveTracksBatch: ((List<OnlineTrack>) -> Unit)?
): List<OnlineTrack> {
    val results = mutableListOf<OnlineTrack>()
    // A blank or whitespace-only query makes no network calls and returns an empty list.
    if (query.isBlank()) return results

    // The lowercased, trimmed form is used only to match the fixed chart, term and genre names
    // below, so "Top France " and "top france" select the same sources.
    var normalizedQuery = query.trim().lowercase(Locale.ROOT)
    // Keeps the user's original case; spaces become '+', so "Daft Punk" encodes to "Daft+Punk" and
    // later yields the fallback terms "Daft+Punk" and "Daft+Punk+hits".
    val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")

    // Chart queries are first served from the Apple Music "most played" feed of the matching storefront
    val rssChartUrl = when (normalizedQuery) {
        "global top 50", "global top 50 mix", "global_top_50", "top world", "chart_world", "viral hits", "chart_viral", "rising hits", "chart_rising" -> "https://rss.applemarketingtools.com/api/v2/us/music/most-played/50/songs.json"
        "top spanish", "chart_spanish" -> "https://rss.applemarketingtools.com/api/v2/es/music/most-played/50/songs.json"
        "top france", "chart_france" -> "https://rss.applemarketingtools.com/api/v2/fr/music/most-played/50/songs.json"
        "top lebanon", "chart_lebanon" -> "https://rss.applemarketingtools.com/api/v2/lb/music/most-played/50/songs.json"
        "top arab", "chart_arab" -> "https://rss.applemarketingtools.com/api/v2/sa/music/most-played/50/songs.json"
        else -> null
    }

    // Each source sits in its own try block, so a timeout or parse error in one is logged and the
    // next source still runs.
    if (rssChartUrl != null) {
        try {
            val url = URL(rssChartUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            // Both timeouts are in milliseconds, so each request can block for up to 8 seconds to
            // connect plus 8 seconds per read.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // A non-200 response is skipped silently, with no log and no callback.
            if (conn.responseCode == 200) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)
                val feed = json.optJSONObject("feed")
                // A missing "feed" or "results" gives an empty array, so the loop adds nothing but
                // the callback on success still fires, possibly with an empty list.
                val resultsArray = feed?.optJSONArray("results") ?: JSONArray()
                for (i in 0 until resultsArray.length()) {
                    val t = resultsArray.getJSONObject(i)
                    // Falls back to the array index when the entry has no id, so ids stay distinct
                    // within one feed.
                    val trackId = t.optString("id", "$i")
                    val trackName = t.optString("name", "Unknown Track")
                    val artistName = t.optString("artistName", "Unknown Artist")
                    // The named `fallbackArtist` argument passes the raw artist name, because RSS
                    // entries carry no album name to hand over here.
                    val resolvedArtist = OnlineMusicManager.resolveActualTrackArtists(artistName, trackName, fallbackArtist = artistName)
                    
                    val artworkUrl100 = t.optString("artworkUrl100", "")
                    // Requests a larger image by rewriting the size segment of the artwork URL; if
                    // that segment is absent, the URL is kept unchanged.
                    val artworkUrl600 = artworkUrl100.replace("100x100bb", "600x600bb")
                    val genresArr = t.optJSONArray("genres")
                    // Uses the name of the first genre object, or the original query when the feed
                    // gives no genres.
                    val primaryGenreName = genresArr?.optJSONObject(0)?.optString("name", query) ?: query

                    // A track counts as a duplicate only when the title check matches and the
                    // stored artist equals the resolved artist ignoring case; because `results`
                    // starts empty, this step can only drop repeats inside the feed itself.
                    val isDuplicate = results.any { existing -> 
                        OnlineMusicManager.areTitlesDuplicate(existing.title, trackName, artistName) && 
                        existing.artist.equals(resolvedArtist, ignoreCase = true) 
                    }
                    if (!isDuplicate) {
                        // RSS tracks get empty stream and download URLs, a fixed 210000 ms (3.5
                        // minute) duration and the album label "Top Charts".
                        results.add(
                            OnlineTrack(
                                id = "online_rss_$trackId",
                                title = trackName,
                                artist = resolvedArtist,
                                album = "Top Charts",
                                coverArtUrl = artworkUrl600.ifBlank { "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=500&q=80" },
                                streamUrl = "",
                                downloadUrl = "",
                                durationMs = 210_000L,
                                genre = primaryGenreName,
                                bitrateKbps = 320
                            )
                        )
                    }
                }
                // `toList()` hands over a snapshot, so later additions to `results` do not change
                // the list the callback already received.
                onLiveTracksBatch?.invoke(results.toList())
            }
        } catch (e: Exception) {
            Log.e("OnlineMusic", "Apple RSS Chart fetch failed", e)
        }
    }

    // Known chart and genre names map to hand-picked terms that are already '+'-joined; any other
    // query falls back to its encoded form and the same text with "+hits". For example, "top
    // france" first uses the French RSS feed and then searches "french+top+hits" and
    // "top+50+france".
    val itunesSearchTerms = when (normalizedQuery) {
        "chart_viral", "viral hits" -> listOf("viral+top+hits", "trending+hits")
        "chart_rising", "rising hits" -> listOf("rising+trending+hits", "new+music+hits")
        "gaming hits", "chart_gaming" -> listOf("gaming+soundtrack+electronic", "gaming+music+mix")
        "top world", "global top 50 mix", "global top 50", "global_top_50", "chart_world" -> listOf("top+global+hits", "global+top+50", "world+chart+hits")
        "top france", "chart_france" -> listOf("french+top+hits", "top+50+france")
        "top arab", "chart_arab" -> listOf("arabic+top+hits", "arabic+pop+hits")
        "top spanish", "chart_spanish" -> listOf("spanish+top+hits", "latin+top+hits", "reggaeton+hits")
        "top levant", "chart_levant" -> listOf("arabic+levant+hits", "levantine+music")
        "top lebanon", "chart_lebanon" -> listOf("lebanese+top+hits", "beirut+top+music")
        "afrobeats" -> listOf("afrobeats+top+hits", "afro+pop+2026")
        "cat_7", "indie" -> listOf("indie+rock+hits", "indie+pop+hits", "indie+music")
        "edm & dance" -> listOf("edm+dance", "house+dance+hits")
        "r&b / soul" -> listOf("rnb+soul", "soul+rnb+hits")
        else -> listOf(encodedQuery, "$encodedQuery+hits")
    }

    // Each term is a separate request, made in list order, so later terms only add tracks that
    // none of the earlier terms or the RSS feed already supplied.
    for (term in itunesSearchTerms) {
        try {
            val itunesUrl = "https://itunes.apple.com/search?term=$term&entity=song&limit=50"
            val url = URL(itunesUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (conn.responseCode == 200) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)
                val resultsArray = json.optJSONArray("results") ?: JSONArray()
                
                val batch = mutableListOf<OnlineTrack>()
                for (i in 0 until resultsArray.length()) {
                    val t = resultsArray.getJSONObject(i)
                    // `trackId` is read as a number and turned into a string, with the index as a
                    // fallback; the "online_itunes_" prefix keeps these ids apart from RSS and
                    // Jamendo ids.
                    val trackId = t.optLong("trackId", i.toLong()).toString()
                    val trackName = t.optString("trackName", "Unknown Track")
                    val artistName = t.optString("artistName", "Unknown Artist")
                    val collectionName = t.optString("collectionName", "Single")
                    val resolvedArtist = OnlineMusicManager.resolveActualTrackArtists(artistName, trackName, collectionName, artistName)
                    
                    // Upgrades artwork links from http to https before the size rewrite.
                    val artworkUrl100 = t.optString("artworkUrl100", "").replace("http://", "https://")
                    val artworkUrl600 = artworkUrl100.replace("100x100bb", "600x600bb")
                    val previewUrl = t.optString("previewUrl", "")
                    // The duration is fixed at 30 seconds for every result, whatever the full
                    // track's real length.
                    val durationMs = 30000L
                    val primaryGenreName = t.optString("primaryGenreName", query)

                    val isDuplicate = results.any { existing -> 
                        OnlineMusicManager.areTitlesDuplicate(existing.title, trackName, artistName) && 
                        existing.artist.equals(resolvedArtist, ignoreCase = true) 
                    }
                    if (!isDuplicate) {
                        val track = OnlineTrack(
                            id = "online_itunes_$trackId",
                            title = trackName,
                            artist = resolvedArtist,
                            album = collectionName,
                            coverArtUrl = artworkUrl600.ifBlank { "https://images.unsplash.com/photo-1445985543468-390883475a7b?w=500&q=80" },
                            streamUrl = previewUrl,
                            downloadUrl = previewUrl,
                            durationMs = durationMs,
                            genre = primaryGenreName,
                            bitrateKbps = 320
                        )
                        results.add(track)
                        batch.add(track)
                    }
                }
                // Unlike the RSS step, the callback fires here only when this term added at least
                // one new track, and it still passes the full list, not just the batch.
                if (batch.isNotEmpty()) {
                    onLiveTracksBatch?.invoke(results.toList())
                }
            }
        } catch (e: Exception) {
            Log.e("OnlineMusic", "iTunes Search API failed for term $term", e)
        }
    }

    val jamendoGenres = listOf("pop", "rock", "hip-hop", "hiphop", "chill", "indie", "cat_7", "workout", "focus", "jazz", "classical", "k-pop", "edm", "afrobeats")
    // Needs an exact match after lowercasing, so "Jazz" counts as a genre query but "smooth jazz"
    // falls back to a text search.
    val isGenreQuery = jamendoGenres.contains(normalizedQuery)

    try {
        // Removes hyphens and spaces from the tag, so "hip-hop" becomes "hiphop"; "cat_7" maps to
        // the "indie" tag instead.
        val jamendoTag = if (normalizedQuery == "cat_7") "indie" else normalizedQuery.replace("-", "").replace(" ", "")
        // Genre queries ask for the most popular tracks with that tag; all other queries use a
        // free-text search with the encoded query.
        val jamendoUrl = if (isGenreQuery) {
            "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&format=json&limit=50&tags=$jamendoTag&order=popularity_total&audioformat=mp32"
        } else {
            "https://api.jamendo.com/v3.0/tracks/?client_id=YOUR_JAMENDO_CLIENT_ID&format=json&limit=50&search=$encodedQuery&audioformat=mp32"
        }
        val url = URL(jamendoUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        if (conn.responseCode == 200) {
            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            val resultsArray = json.optJSONArray("results") ?: JSONArray()
            val batch = mutableListOf<OnlineTrack>()
            for (i in 0 until resultsArray.length()) {
                val t = resultsArray.getJSONObject(i)
                val trackId = t.optString("id", "jam_$i")
                val trackName = t.optString("name", "Unknown Track")
                val artistName = t.optString("artist_name", "Unknown Artist")
                val albumName = t.optString("album_name", "Jamendo Release")
                val resolvedArtist = OnlineMusicManager.resolveActualTrackArtists(artistName, trackName, albumName, artistName)
                
                // Prefers "album_image", then "image", then an empty string that later falls back
                // to a default cover.
                val artworkUrl = t.optString("album_image", t.optString("image", "")).replace("http://", "https://")
                // Prefers the "audiodl" URL over "audio" and stores the chosen one as both the
                // stream and the download URL.
                val audioUrl = t.optString("audiodl", t.optString("audio", ""))
                // Duration arrives in seconds with 180 as the default, which becomes 180000 ms in
                // the track below.
                val durationSec = t.optLong("duration", 180L)

                // Tracks without a playable audio URL are skipped
                if (audioUrl.isNotBlank()) {
                    val isDuplicate = results.any { existing -> OnlineMusicManager.areTitlesDuplicate(existing.title, trackName, artistName) && existing.artist.equals(resolvedArtist, ignoreCase = true) }
                    if (!isDuplicate) {
                        val track = OnlineTrack(
                            id = "online_jam_$trackId",
                            title = trackName,
                            artist = resolvedArtist,
                            album = albumName,
                            coverArtUrl = artworkUrl.ifBlank { "https://images.unsplash.com/photo-1445985543468-390883475a7b?w=500&q=80" },
                            streamUrl = audioUrl,
                            downloadUrl = audioUrl,
                            durationMs = durationSec * 1000L,
                            genre = query.replaceFirstChar { it.uppercase() },
                            bitrateKbps = 320
                        )
                        results.add(track)
                        batch.add(track)
                    }
                }
            }
            if (batch.isNotEmpty()) {
                onLiveTracksBatch?.invoke(results.toList())
            }
        }
    } catch (e: Exception) {
        Log.e("OnlineMusic", "Jamendo API search failed", e)
    }
    
    // Returns the combined, de-duplicated list in source order: RSS, then the iTunes terms, then
    // Jamendo; it can be empty if every source failed.
    return results
}
