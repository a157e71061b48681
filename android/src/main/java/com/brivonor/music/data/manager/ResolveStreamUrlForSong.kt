/*
 * Turns a Song into a playable URL string by trying sources in a fixed order and returning the
 * first hit. A resolved local file wins, then a plain http(s) link that doesn't mention Apple or
 * iTunes, then an audio URL from a YouTube search on artist and title. Trial, short or empty-URL
 * songs then try the first iTunes search result's previewUrl. Network failures are logged and fall
 * through, ending with the trimmed media URL, which may be blank.
 */
package com.brivonor.music.data.manager

import com.brivonor.music.data.model.Song

internal suspend fun loadStreamUrlForSong(song: Song): String {
    val cleanUrl = song.mediaUrl.trim()
    
    // 1. Imported local audio: play the local file
    val resolvedLocal = PersistentStorageManager.resolveLocalFile(null, cleanUrl)
    // Checking exists means a resolved path whose file is gone falls through to the remote
    // lookups.
    if (resolvedLocal != null && resolvedLocal.exists()) {
        return android.net.Uri.fromFile(resolvedLocal).toString()
    }

    // 2. Direct online stream link: play it as is.
    // Apple Music / iTunes links are excluded.
    val isStandardUrl = cleanUrl.startsWith("http://", true) || cleanUrl.startsWith("https://", true)
    // This is a case-insensitive substring match, so "itunes" anywhere in the link, even in a
    // path, sends it to the later steps.
    val isAppleLink = cleanUrl.contains("apple.com", true) || cleanUrl.contains("itunes", true)
    if (isStandardUrl && !isAppleLink) {
        return cleanUrl
    }

    // 3. Try resolving the full track through a YouTube search by artist and title.
    if (song.artist.isNotBlank() || song.title.isNotBlank()) {
        try {
            // Trimming keeps a one-sided query clean: empty artist and title "Song" gives "Song",
            // not " Song".
            val query = (song.artist + " " + song.title).trim()
            val ytResult = com.brivonor.music.downloader.AudioExtractorRepository.resolveYouTubeStream(query)
            if (ytResult.isSuccess) {
                val stream = ytResult.getOrNull()
                if (stream != null && stream.audioUrl.isNotBlank()) {
                    return stream.audioUrl
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("OnlineMusic", "Failed to resolve YouTube stream for song", e)
        }
    }

    // 4. Look for preview stream URL on the fly if mediaUrl is empty or trial/preview
    val isTrial = com.brivonor.music.data.repository.MusicRepository.isTrialSong(song) ||
        song.id.startsWith("online_") ||
        song.durationMs <= 30_000L

    // A track of exactly 30 000 ms counts as trial here even when its id and URL look normal.
    if (isTrial || cleanUrl.isBlank()) {
        try {
            val query = if (song.artist.isNotBlank() || song.title.isNotBlank()) {
                "${song.artist} ${song.title}"
            } else {
                song.id
            }
            // Spaces become '+', so "A B" is sent as term=A+B.
            val encoded = java.net.URLEncoder.encode(query, "UTF-8")
            val url = java.net.URL("https://itunes.apple.com/search?term=$encoded&entity=song&limit=1")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.connectTimeout = 4000
            conn.readTimeout = 4000

            // Any status other than 200 skips parsing and falls through to returning cleanUrl.
            if (conn.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val root = org.json.JSONObject(jsonStr)
                val resultsArray = root.optJSONArray("results")
                if (resultsArray != null && resultsArray.length() > 0) {
                    // A missing or blank previewUrl yields cleanUrl rather than an empty string.
                    return resultsArray.getJSONObject(0).optString("previewUrl", "").ifBlank { cleanUrl }
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("OnlineMusic", "Failed to resolve iTunes preview URL for song", e)
        }
    }

    return cleanUrl
}
