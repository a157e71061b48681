package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.downloader.AudioExtractorRepository

/**
 * Resolves a YouTube link to its audio stream and returns a song that plays it, named by
 * [metadata]. The resolver picks the stream with the highest bitrate, so [qualityKbps] does not
 * narrow the choice. Throws when the link cannot be resolved.
 */
internal suspend fun loadYouTubeStreamUrl(videoUrl: String, metadata: TrackMetadata, qualityKbps: Int): Song {
    val stream = AudioExtractorRepository.resolveYouTubeStream(videoUrl).getOrThrow()
    return Song(
        id = "youtube_${System.currentTimeMillis()}",
        title = metadata.title.ifBlank { stream.title },
        artist = metadata.artist,
        album = metadata.album,
        coverArtUrl = metadata.highResArtworkUrl,
        mediaUrl = stream.audioUrl,
        durationMs = stream.durationMs,
        genre = "YouTube"
    )
}
