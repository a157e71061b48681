/*
 * Turns a YouTube link, a search URL or plain search text into an 11-character video id, then uses
 * NewPipe to fetch the video's stream info. It can either report the highest-bitrate audio stream
 * or save a chosen M4A stream to disk. Downloads go through downloadChunked, which writes one file
 * in byte-range slices and maps progress onto a 0 to 100 scale. Every object-level call shares one
 * OkHttpClient and a one-time NewPipe setup, and ensureNewPipe must run before StreamInfo.getInfo.
 */
package com.brivonor.music.shared.downloader

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Resolves a YouTube link and downloads real **M4A (AAC)** audio via NewPipe.
 *
 * Transport is *chunked*: the audio is fetched as a series of `Range` requests
 * instead of one long HTTP connection.
 */
object AudioExtractorRepository {

    /** Bytes per `Range` request. */
    private const val CHUNK_SIZE = 10L * 1024L * 1024L // 10 MiB

    /**
     * Number of attempts per slice; the third IOException on the same slice is rethrown to the
     * caller.
     */
    private const val MAX_RETRIES = 3

    /**
     * One client serves both the search-page request and every range request.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Volatile so a thread that skips the lock still sees the flag set by another thread.
     */
    @Volatile
    private var newPipeInitialized = false

    /**
     * Double-checked locking means NewPipe.init runs at most once, even if both public methods
     * start at the same time.
     */
    internal fun ensureNewPipe() {
        if (!newPipeInitialized) {
            synchronized(this) {
                if (!newPipeInitialized) {
                    NewPipe.init(NewPipeOkHttpDownloader.instance)
                    newPipeInitialized = true
                }
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Public API
    // ------------------------------------------------------------------ //

    /**
     * Resolves a YouTube watch/youtu.be link (or a title-search string) to the
     * audio stream with the highest average bitrate, without downloading it.
     */
    suspend fun resolveYouTubeStream(videoUrl: String): Result<ExtractedStream> =
        withContext(Dispatchers.IO) {
            // Any exception, including a failed search or extraction, comes back as Result.failure
            // rather than being thrown.
            try {
                val videoId = extractVideoId(videoUrl)
                    ?: return@withContext Result.failure(
                        IllegalArgumentException("Invalid YouTube URL: $videoUrl")
                    )
                // Rebuilding the URL from the id alone drops any playlist, timestamp or other
                // query parameters from the input.
                val cleanUrl = "https://www.youtube.com/watch?v=$videoId"

                ensureNewPipe()
                val streamInfo = StreamInfo.getInfo(ServiceList.YouTube, cleanUrl)

                // Unlike pickStream, this considers every audio stream regardless of format or
                // delivery method; an empty list gives a failure.
                val bestAudioStream = streamInfo.audioStreams.maxByOrNull { it.averageBitrate }
                    ?: return@withContext Result.failure(
                        IllegalStateException("No audio stream found")
                    )

                // duration is in seconds, so a 215 s video yields durationMs 215000.
                Result.success(
                    ExtractedStream(
                        title = streamInfo.name,
                        audioUrl = bestAudioStream.content,
                        bitrate = bestAudioStream.averageBitrate,
                        durationMs = streamInfo.duration * 1_000,
                    )
                )
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun extractAudioWithQuality(
        context: Any? = null,
        videoUrl: String,
        quality: AudioQuality,
        outputDir: File,
        onProgress: (Float) -> Unit,
    ): Result<ExtractedAudio> = withContext(Dispatchers.IO) {
        // Stays null until a destination is chosen, so the catch block only deletes a file this
        // call created.
        var rawFile: File? = null
        try {
            val videoId = extractVideoId(videoUrl)
                ?: return@withContext Result.failure(
                    IllegalArgumentException("Invalid YouTube URL: $videoUrl")
                )
            val cleanUrl = "https://www.youtube.com/watch?v=$videoId"

            outputDir.mkdirs()
            // Progress milestones are 2 after the directory, 8 after stream info, 8 to 90 during
            // the download and 100 at the end.
            onProgress(2f)

            ensureNewPipe()
            val streamInfo = StreamInfo.getInfo(ServiceList.YouTube, cleanUrl)
            onProgress(8f)

            val stream = pickStream(streamInfo.audioStreams, quality)
                ?: return@withContext Result.failure(
                    IllegalStateException(
                        "No downloadable M4A audio stream found for this video"
                    )
                )

            val dest = File(outputDir, "raw_${System.currentTimeMillis()}.m4a")
            rawFile = dest
            // The 0..1 fraction is scaled into the 8..90 band; for example, 0.5 reports 8 + 41 =
            // 49.
            downloadChunked(stream.content, dest) { fraction ->
                onProgress(8f + fraction * 82f)   // 8% -> 90%
            }

            // Catches a download that finished without writing any bytes.
            if (!dest.exists() || dest.length() == 0L) {
                return@withContext Result.failure(IllegalStateException("Downloaded file is empty"))
            }

            onProgress(100f)
            Result.success(
                ExtractedAudio(
                    file = dest,
                    durationMs = streamInfo.duration * 1_000,
                )
            )
        } catch (e: Exception) {
            // Removes a partly written file left by an exception during or after the download.
            rawFile?.delete()
            Result.failure(e)
        }
    }

    // ------------------------------------------------------------------ //
    //  Internal helpers
    // ------------------------------------------------------------------ //

    fun extractVideoId(url: String): String? {
        // Captures the 11 id characters after a watch, embed, v, shorts or youtu.be path; for
        // example, youtu.be/abcdefghijk gives abcdefghijk.
        val pattern = Regex(
            """(?:youtube\.com/(?:watch\?v=|embed/|v/|shorts/)|youtu\.be/)([\w-]{11})"""
        )
        val matchId = pattern.find(url)?.groupValues?.get(1)
        if (matchId != null) return matchId

        // Non-http text is treated as a search query; http URLs that match no pattern and have no
        // search_query give null.
        if (url.contains("search_query=") || !url.startsWith("http")) {
            return searchYouTubeVideoId(url)
        }
        return null
    }

    fun searchYouTubeVideoId(queryOrUrl: String): String? {
        return try {
            // A search_query value is reused as it is, up to the next &; plain text is
            // URL-encoded, so "lo fi" becomes "lo+fi".
            val searchStr = if (queryOrUrl.contains("search_query=")) {
                queryOrUrl.substringAfter("search_query=").substringBefore("&")
            } else {
                URLEncoder.encode(queryOrUrl, "UTF-8")
            }
            val searchUrl = "https://www.youtube.com/results?search_query=$searchStr"
            val req = Request.Builder()
                .url(searchUrl)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                )
                .header("Accept-Language", "en-US,en;q=0.9")
                .build()

            // This is a blocking call; a non-success status, a missing match or any exception all
            // give null.
            okHttpClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val html = resp.body?.string() ?: ""
                    // Matches either a JSON "videoId":"…" field or a /watch?v= link, and the first
                    // hit in the page wins.
                    val videoIdRegex = Regex("""(?:"videoId"|/watch\?v=):?"?([\w-]{11})""")
                    val videoId = videoIdRegex.find(html)?.groupValues?.get(1)
                    return videoId
                }
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Chooses the AAC stream that best satisfies [quality].
     *  - targetKbps 0             -> lowest available bitrate
     *  - targetKbps Int.MAX_VALUE -> highest available bitrate
     *  - otherwise                -> stream whose bitrate is closest to the target
     * Only progressive (chunkable) M4A URLs are eligible, original tracks preferred.
     */
    internal fun pickStream(streams: List<AudioStream>, quality: AudioQuality): AudioStream? {
        // Only direct progressive M4A URLs pass, because downloadChunked issues plain Range
        // requests against a single URL.
        val usable = streams.filter {
            it.isUrl &&
                it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
                it.format == MediaFormat.M4A
        }
        // Prefer the original track; fall back to whatever is left (still M4A).
        val pool = usable
            .filter { it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL }
            .ifEmpty { usable }
        // Null here makes extractAudioWithQuality fail with its "No downloadable M4A" error.
        if (pool.isEmpty()) return null

        // In the closest-match case, a target of 128 with bitrates 48, 129 and 160 picks 129, a
        // difference of 1; on ties minByOrNull keeps the earlier stream.
        return when (quality.targetKbps) {
            0 -> pool.minByOrNull { it.averageBitrate }
            Int.MAX_VALUE -> pool.maxByOrNull { it.averageBitrate }
            else -> pool.minByOrNull { abs(it.averageBitrate - quality.targetKbps) }
        }
    }

    /**
     * Downloads [url] to [target] in [CHUNK_SIZE] byte-range slices, calling
     * [onFraction] with a 0..1 completion fraction. Falls back to a single
     * full request if the server ignores `Range` and answers 200.
     */
    internal fun downloadChunked(url: String, target: File, onFraction: (Float) -> Unit) {
        // Holds both the next byte to request and the number of bytes written so far.
        var position = 0L
        // -1 means not yet known and -2 means the server sent the whole body; both make the outer
        // loop stop after one body.
        var total = -1L      // total length, learned from the first Content-Range

        // Opening without append truncates any existing file at target.
        FileOutputStream(target).use { out ->
            while (total < 0L || position < total) {
                // The range end is inclusive, so the first request is bytes=0-10485759.
                val end = position + CHUNK_SIZE - 1
                var attempt = 0
                var done = false

                while (!done) {
                    try {
                        val req = Request.Builder()
                            .url(url)
                            .header(
                                "User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
                            )
                            .header("Range", "bytes=$position-$end")
                            .header("Accept", "*/*")
                            .build()

                        okHttpClient.newCall(req).execute().use { resp ->
                            when (resp.code) {
                                // For example, "bytes 0-10485759/31457280" sets total to 31457280,
                                // so three slices are needed; without the header, total stays -1.
                                206 -> { // Partial Content — parse total from Content-Range
                                    resp.header("Content-Range")
                                        ?.substringAfter('/')
                                        ?.toLongOrNull()
                                        ?.let { total = it }
                                }
                                // A 200 reply means the server ignored Range, so the rest of the
                                // download is this one body.
                                200 -> { // Server ignored Range — single full-body read
                                    total = -2L
                                    // The full body starts at byte 0, so earlier bytes are dropped.
                                    out.channel.truncate(0L)
                                    // Resetting keeps position equal to the bytes in the file
                                    // after the truncate.
                                    position = 0L
                                }
                                else -> throw IOException("HTTP ${resp.code} while downloading audio")
                            }

                            // The null check guards the byteStream read just below.
                            val body = resp.body ?: throw IOException("Empty response body")
                            body.byteStream().use { input ->
                                val buf = ByteArray(16_384)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n == -1) break
                                    out.write(buf, 0, n)
                                    position += n
                                    // Progress is only reported once a positive total is known, so
                                    // a 200 reply or a missing Content-Range sends no fractions.
                                    if (total > 0L) {
                                        onFraction((position.toFloat() / total).coerceIn(0f, 1f))
                                    }
                                }
                            }
                        }

                        // Without a known total (200 or no Content-Range) the body read is the whole download.
                        done = true
                        // Return when the total is still unknown; once a total is known, the outer
                        // loop asks for the next slice until position reaches it.
                        if (total == -2L || total < 0L) return
                    } catch (e: IOException) {
                        // On a retry, the request starts from the position already written, and
                        // end stays fixed for that slice, so bytes are neither repeated nor
                        // skipped. The backoff is 1 s and then 2 s, and it blocks the calling
                        // thread.
                        attempt++
                        if (attempt >= MAX_RETRIES) throw e
                        Thread.sleep(1_000L * attempt) // brief backoff, then retry this slice
                    }
                }
            }
        }
    }
}
