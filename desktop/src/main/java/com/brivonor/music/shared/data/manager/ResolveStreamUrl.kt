/*
 * Finds a playable URL for an online track. A stored URL is kept unless it is blank or contains
 * "/streams/"; otherwise the iTunes Search API's top match supplies a preview clip.
 */
package com.brivonor.music.shared.data.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStreamUrl(track: OnlineTrack): String = withContext(Dispatchers.IO) {
    // A stored URL without "/streams/" is returned at once, with no network call.
    if (track.streamUrl.isNotBlank() && !track.streamUrl.contains("/streams/")) {
        return@withContext track.streamUrl
    }

    // Look up an iTunes preview clip for the track
    try {
        val query = java.net.URLEncoder.encode("${track.artist} ${track.title}", "UTF-8")
        // limit=1 asks for a single match, so only the first result is read.
        val url = java.net.URL("https://itunes.apple.com/search?term=$query&entity=song&limit=1")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        if (conn.responseCode == 200) {
            val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
            val root = org.json.JSONObject(jsonStr)
            val resultsArray = root.optJSONArray("results")
            if (resultsArray != null && resultsArray.length() > 0) {
                val previewUrl = resultsArray.getJSONObject(0).optString("previewUrl", "")
                if (previewUrl.isNotBlank()) {
                    return@withContext previewUrl
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // A failure, a non-200 reply, no results or a blank preview all fall back to the stored URL,
    // which may be blank.
    track.streamUrl
}
