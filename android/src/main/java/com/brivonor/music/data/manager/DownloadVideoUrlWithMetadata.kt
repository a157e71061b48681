/*
 * Turns a video link into a library song in one suspend call. The link must yield a video id, and
 * the requested bitrate is mapped to an extraction quality. The audio is then extracted into
 * filesDir/local_music, tagged, and wrapped in a Song added to MusicRepository. A bad link or
 * failed extraction ends with a toast on the main thread, while a failed tag only logs.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.downloader.AudioExtractorRepository
import com.brivonor.music.downloader.AudioQuality
import com.brivonor.music.downloader.MetadataTagger
import com.brivonor.music.downloader.PendingTrackMetadata
import com.brivonor.music.ui.components.TrackMetadata
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a video's audio at the asked bitrate, tags it with [metadata] and imports it into the
 * library, as the download screen's pipeline does. Returns null, with a toast, when the link names
 * no video or no audio can be extracted.
 */
internal suspend fun loadVideoUrlWithMetadata(videoUrl: String, metadata: TrackMetadata, qualityKbps: Int, context: Context): Song? {
    if (AudioExtractorRepository.extractVideoId(videoUrl) == null) {
        // Toasts are switched to Main because this suspend function may run on a background
        // dispatcher.
        withContext(Dispatchers.Main) { showInvalidVideoUrlToast(context) }
        return null
    }
    // Example: 256 kbps maps to STANDARD and 64 maps to DATA_SAVER; only 320 or more gets
    // MP3_320K.
    val quality = when {
        qualityKbps >= 320 -> AudioQuality.MP3_320K
        qualityKbps >= 128 -> AudioQuality.STANDARD
        else -> AudioQuality.DATA_SAVER
    }
    // Progress callbacks are dropped, so the caller sees only the final result.
    val extractResult = AudioExtractorRepository.extractAudioWithQuality(
        context = context,
        videoUrl = videoUrl,
        quality = quality,
        outputDir = File(context.filesDir, "local_music"),
        onProgress = {}
    )
    val audio = extractResult.getOrNull()
    if (audio == null) {
        Log.e("OnlineMusic", "Audio extraction failed for $videoUrl", extractResult.exceptionOrNull())
        withContext(Dispatchers.Main) { showExtractAudioFailedToast(context) }
        return null
    }

    // The high-res artwork URL is used both for the tags and as the song's cover.
    val track = PendingTrackMetadata(metadata.title, metadata.artist, metadata.album, metadata.highResArtworkUrl, quality)
    val tagResult = MetadataTagger.embedItunesMetadata(audioFile = audio.file, metadata = track, context = context)
    if (tagResult.isFailure) {
        Log.w("OnlineMusic", "Tagging failed, keeping untagged audio", tagResult.exceptionOrNull())
    }
    // On tagging failure the extracted, untagged file is used as is.
    val finalFile = tagResult.getOrDefault(audio.file)

    // When extraction reports no duration, 210_000 ms (3 min 30 s) is stored instead.
    val song = Song(
        id = "local_${System.currentTimeMillis()}",
        title = metadata.title,
        artist = metadata.artist,
        album = metadata.album,
        coverArtUrl = metadata.highResArtworkUrl,
        mediaUrl = Uri.fromFile(finalFile).toString(),
        durationMs = if (audio.durationMs > 0) audio.durationMs else 210_000L,
        genre = "Downloaded Track",
        isLiked = false
    )
    // The song is added to the library before it is returned to the caller.
    MusicRepository.addImportedSongs(listOf(song))
    return song
}
