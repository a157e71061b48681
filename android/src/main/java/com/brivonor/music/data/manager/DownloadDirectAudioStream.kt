/*
 * Downloads an online track's audio into app storage and reuses an identical song already in the
 * library. Otherwise it saves the cover art locally when it can and adds a new Song to
 * MusicRepository. Each outcome is reported by a toast posted on the main dispatcher. Any
 * exception along the way is logged, shown as a failure toast and turned into a null result.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivonor.music.data.model.Song
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDirectAudioStream(
    context: Context,
    track: OnlineTrack,
    qualityKbps: Int,
): Song? {
    return try {
        val localMusicDir = File(context.filesDir, "local_music").apply { mkdirs() }
        val albumArtDir = File(context.filesDir, "album_art").apply { mkdirs() }
        // The id has the form local_<millis>_<six UUID characters>, and it names both the audio
        // file and the art file, so the two stay paired.
        val songId = "local_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}"
        val destAudioFile = File(localMusicDir, "track_$songId.mp3")

        val streamUrl = track.downloadUrl
        if (streamUrl.isBlank()) error("Audio stream URL is blank.")
        val audioConn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            connectTimeout = 20000
            readTimeout = 20000
        }
        // Any status other than 200 aborts through error(), which throws an IllegalStateException
        // into the outer catch.
        if (audioConn.responseCode != HttpURLConnection.HTTP_OK) {
            error("HTTP ${audioConn.responseCode} while downloading audio.")
        }
        audioConn.inputStream.use { input ->
            destAudioFile.outputStream().use { output -> input.copyTo(output) }
        }

        // A song whose file has the same size and hash is already in the library.
        val newFileHash = com.brivonor.music.data.manager.LocalMusicManager.computeFileHash(destAudioFile)
        val duplicateSong = com.brivonor.music.data.repository.MusicRepository.songs.value.firstOrNull { existingSong ->
            try {
                val existingUri = Uri.parse(existingSong.mediaUrl)
                val existingFile = if (existingUri.scheme == "file") File(existingUri.path ?: "") else File(existingSong.mediaUrl)
                existingFile.exists() && existingFile.length() == destAudioFile.length() &&
                        com.brivonor.music.data.manager.LocalMusicManager.computeFileHash(existingFile) == newFileHash
            } catch (e: Exception) {
                // An unreadable or malformed entry counts as not a duplicate, so it cannot fail
                // the whole download.
                false
            }
        }

        if (duplicateSong != null) {
            // The new copy is deleted and the existing Song is returned, so the caller still gets
            // a playable song without a second library entry.
            try { destAudioFile.delete() } catch (e: Exception) { e.printStackTrace() }
            withContext(Dispatchers.Main) {
                DuplicateSongToast(context, duplicateSong).show()
            }
            return duplicateSong
        }

        // Only http(s) art is fetched; any other value is stored as given.
        val savedCoverArtUrl = if (track.coverArtUrl.startsWith("http")) {
            try {
                val artFile = File(albumArtDir, "art_$songId.jpg")
                val artConn = (URL(track.coverArtUrl).openConnection() as HttpURLConnection).apply {
                    setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                    )
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                // A cover art failure never fails the track: a non-200 reply, an empty file or an
                // exception all fall back to the remote URL.
                if (artConn.responseCode == HttpURLConnection.HTTP_OK) {
                    artConn.inputStream.use { input -> artFile.outputStream().use { output -> input.copyTo(output) } }
                    if (artFile.exists() && artFile.length() > 0L) Uri.fromFile(artFile).toString() else track.coverArtUrl
                } else {
                    track.coverArtUrl
                }
            } catch (e: Exception) {
                Log.w("OnlineMusic", "Cover art download failed, keeping remote URL", e)
                track.coverArtUrl
            }
        } else {
            track.coverArtUrl
        }

        val localSong = Song(
            songId,
            track.title,
            track.artist,
            track.album,
            savedCoverArtUrl,
            Uri.fromFile(destAudioFile).toString(),
            track.durationMs,
            track.genre,
            false,
        )
        com.brivonor.music.data.repository.MusicRepository.addImportedSongs(listOf(localSong))

        // Toasts are shown on the main thread, while the network and file work runs on the
        // caller's context.
        withContext(Dispatchers.Main) {
            FullSongDownloadToast(context, track, qualityKbps).show()
        }
        localSong
    } catch (e: Exception) {
        Log.e("OnlineMusic", "Download track failed", e)
        withContext(Dispatchers.Main) {
            DownloadFailedToast(context, e).show()
        }
        null
    }
}
