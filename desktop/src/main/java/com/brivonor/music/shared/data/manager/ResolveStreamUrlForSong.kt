/*
 * Maps a song to a playable address on the IO dispatcher by trying sources in a fixed order: an
 * existing local file, a non-Apple HTTP address passed through, an extracted audio stream for
 * online_ or temp_preview_ ids, then the first iTunes search preview. Each stage returns as soon
 * as it yields a value. Exceptions in the network stages are printed, and the next stage runs. If
 * nothing resolves, the trimmed media address is returned as is, and it may be blank.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.downloader.AudioExtractorRepository
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 核心路由引擎 (Routing Engine)：将一首歌映射到可播放的 URI。
 *
 * @param song 当前需要解析 URI 的歌曲模型
 * @return 可播放的 URL (本地 File URI、HTTP 直链或解析出的音频流地址)
 */
suspend fun loadStreamUrlForSong(song: Song): String = withContext(Dispatchers.IO) {
    // Trimmed once so the prefix checks and the final fallback all use the same value.
    val cleanUrl = song.mediaUrl.trim()

    // 1. [本地文件命中 - 最高优先级]
    // 如果本地已存在对应文件，直接返回 file:// 协议
    PersistentStorageManager.resolveLocalFile(cleanUrl)?.let { localFile ->
        if (localFile.exists()) return@withContext localFile.toURI().toString()
    }

    val isHttpUrl = cleanUrl.startsWith("http://", ignoreCase = true) ||
                    cleanUrl.startsWith("https://", ignoreCase = true)
    // Addresses containing apple.com or itunes are excluded here, so trial previews fall through
    // to the later stages instead of being returned directly.
    val isRealWarehouseUrl = isHttpUrl && !cleanUrl.contains("apple.com", ignoreCase = true) && !cleanUrl.contains("itunes", ignoreCase = true)

    // 2. [非 Apple/iTunes 的 HTTP 地址 - 次级优先级]
    // 直接透传播放
    if (isRealWarehouseUrl) {
        return@withContext cleanUrl
    }

    // 3. [online_ / temp_preview_ 歌曲] => 通过 AudioExtractorRepository 解析完整音频流
    if (song.id.startsWith("online_") || song.id.startsWith("temp_preview_")) {
        if (song.artist.isNotBlank() || song.title.isNotBlank()) {
            try {
                // Blank parts are trimmed away, e.g. artist "" and title "Song" give the query
                // "Song".
                val query = "${song.artist} ${song.title}".trim()
                val ytResult = AudioExtractorRepository.resolveYouTubeStream(query)
                if (ytResult.isSuccess) {
                    val resolvedStream = ytResult.getOrNull()
                    // A success with a null or blank audio URL is treated like a failure, and
                    // resolution continues to the next stage.
                    if (resolvedStream != null && resolvedStream.audioUrl.isNotBlank()) {
                        return@withContext resolvedStream.audioUrl
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 4. [兜底]
    // 试听歌曲、online_ 歌曲或时长不超过 30 秒的歌曲，回退到 iTunes 搜索结果的试听地址
    val isAppleTrial = MusicRepository.isTrialSong(song) || song.id.startsWith("online_") || song.durationMs <= 30000L
    // && binds tighter than ||, so this reads isAppleTrial or (blank address and an online_ or
    // trial_ id); any song of 30000 ms or less qualifies.
    if (isAppleTrial || cleanUrl.isBlank() && (song.id.startsWith("online_") || song.id.startsWith("trial_"))) {
        try {
            // With both parts empty the joined string is " ", which ifBlank treats as blank, so
            // the song id is searched instead.
            val searchTerm = "${song.artist} ${song.title}".ifBlank { song.id }
            val encodedTerm = URLEncoder.encode(searchTerm, "UTF-8")
            // limit=1 asks for only the top match, whose previewUrl is read below.
            val itunesUrl = "https://itunes.apple.com/search?term=$encodedTerm&entity=song&limit=1"
            
            val connection = URL(itunesUrl).openConnection() as HttpURLConnection
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            // Connect and read are each capped at 4 seconds.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            
            // Non-200 responses fall through silently to returning cleanUrl.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)
                val resultsArray = json.optJSONArray("results")
                if (resultsArray != null && resultsArray.length() > 0) {
                    val trackNode = resultsArray.getJSONObject(0)
                    val previewUrl = trackNode.optString("previewUrl", "")
                    if (previewUrl.isNotBlank()) {
                        return@withContext previewUrl
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reached when every stage missed, so this may be blank or an Apple address.
    cleanUrl
}
