package com.brivonor.music.downloader

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Transformer
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Server-free YouTube → local audio downloader.
 *
 * Uses NewPipe Extractor to resolve an M4A (AAC) audio stream for a video,
 * downloads it in fixed-size HTTP range chunks, then either re-encodes it with
 * ffmpeg-kit or remuxes it into a standard MP4 with Media3 [Transformer].
 * Plain search text is resolved to a video ID via the YouTube search page.
 */
object AudioExtractorRepository {

    private const val TAG = "AudioExtractor"

    /** Bytes per HTTP range request. */
    private const val CHUNK_SIZE = 10L * 1024 * 1024

    private const val MAX_RETRIES = 3

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Extract a URL-only stream descriptor (no local download) for the
     * highest-bitrate audio stream. Returns a failed [Result] on error.
     */
    suspend fun resolveYouTubeStream(videoUrl: String): Result<ExtractedStream> = withContext(Dispatchers.IO) {
        try {
            val cleanId = extractVideoId(videoUrl)
                ?: return@withContext Result.failure(IllegalArgumentException("Invalid YouTube URL: $videoUrl"))
            val url = "https://www.youtube.com/watch?v=$cleanId"

            ensureNewPipe()
            val info = StreamInfo.getInfo(ServiceList.YouTube, url)
            // Unlike pickStream, this accepts any format or delivery method, so audioUrl may not
            // support range downloads.
            val incomingStream = info.audioStreams
                .maxByOrNull { it.averageBitrate }
                ?: return@withContext Result.failure(IllegalStateException("No audio stream found"))

            // info.duration is in seconds. For example, 215 s becomes 215000 ms.
            Result.success(
                ExtractedStream(
                    title = info.name,
                    audioUrl = incomingStream.content,
                    bitrate = incomingStream.averageBitrate,
                    durationMs = info.duration * 1000L
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Full pipeline: find stream → chunked download → ffmpeg encode or remux → local file in [outputDir].
     *
     * @param onProgress 0..100 percent, where the download maps to 8..90 and
     *   encoding or remuxing runs from 92 to 100.
     */
    suspend fun extractAudioWithQuality(
        context: Context,
        videoUrl: String,
        quality: AudioQuality,
        outputDir: File,
        onProgress: (Float) -> Unit
    ): Result<ExtractedAudio> = withContext(Dispatchers.IO) {
        var tempFile: File? = null
        try {
            val videoId = extractVideoId(videoUrl)
                ?: return@withContext Result.failure(IllegalArgumentException("Invalid YouTube URL: $videoUrl"))

            val youtubeUrl = "https://www.youtube.com/watch?v=$videoId"

            outputDir.mkdirs()

            Log.d(TAG, "Extracting videoId=$videoId quality=${quality.name}")
            onProgress(2f)

            ensureNewPipe()
            val info = StreamInfo.getInfo(ServiceList.YouTube, youtubeUrl)
            onProgress(8f)

            val stream = pickStream(info.audioStreams, quality)
                ?: return@withContext Result.failure(
                    IllegalStateException("No downloadable M4A audio stream found for this video")
                )
            Log.d(TAG, "Picked itag=${stream.itag} bitrate=${stream.averageBitrate} format=${stream.format}")

            val raw = File(outputDir, "raw_${System.currentTimeMillis()}.m4a")
            // Recorded before the download starts, so the catch block removes a partial raw file
            // on any later failure.
            tempFile = raw
            // The 0..1 fraction is scaled into 8..90. Half downloaded reports 8 + 0.5 × 82 = 49.
            downloadChunked(stream.content, raw) { p -> onProgress(8f + p * 82f) }

            // A download that ends without error but writes nothing is reported as a failure
            // instead of being handed to ffmpeg or Transformer.
            if (!raw.exists() || raw.length() == 0L) {
                return@withContext Result.failure(IllegalStateException("Downloaded file is empty"))
            }
            onProgress(92f)

            var output = File(outputDir, "audio_${System.currentTimeMillis()}.${quality.extension}")

            if (quality.needsTranscode) {
                transcode(raw, output, quality)
                raw.delete()
            } else {
                try {
                    remuxToStandardMp4(context, raw, output)
                    raw.delete()
                } catch (e: Exception) {
                    Log.w(TAG, "Remux failed, keeping raw DASH file", e)
                    // Removes any partial output left by the failed export.
                    output.delete()
                    // Falls back to the downloaded file, whose name keeps the raw_ prefix and .m4a
                    // suffix rather than quality.extension.
                    output = raw
                }
            }
            onProgress(100f)

            Result.success(ExtractedAudio(file = output, durationMs = info.duration * 1000L))
        } catch (e: Exception) {
            Log.e(TAG, "Extraction failed", e)
            tempFile?.delete()
            Result.failure(e)
        }
    }

    /**
     * Choose the stream whose bitrate best matches the user's preference.
     *   • targetKbps 0 → lowest bitrate available
     *   • targetKbps Int.MAX_VALUE → highest bitrate available
     *   • otherwise → closest to [AudioQuality.targetKbps]
     */
    private fun pickStream(streams: List<AudioStream>, quality: AudioQuality): AudioStream? {
        // Only direct progressive-HTTP M4A URLs suit the plain range requests in downloadChunked.
        // Other delivery methods and formats are excluded.
        val downloadable = streams.filter {
            it.isUrl &&
                it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
                it.format == MediaFormat.M4A
        }
        // Prefer original-language audio tracks.
        val original = downloadable.filter {
            it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL
        }.ifEmpty { downloadable }
        if (original.isEmpty()) return null

        // Ties keep the first stream in list order. For example, bitrates 48, 129 and 160 with
        // targetKbps 128 pick 129.
        return when (quality.targetKbps) {
            0 -> original.minByOrNull { it.averageBitrate }
            Int.MAX_VALUE -> original.maxByOrNull { it.averageBitrate }
            else -> original.minByOrNull { kotlin.math.abs(it.averageBitrate - quality.targetKbps) }
        }
    }

    /**
     * Re-encode [input] to [output] via bundled ffmpeg-kit.
     * Throws [IllegalStateException] if ffmpeg reports a non-success return code.
     */
    private fun transcode(input: File, output: File, quality: AudioQuality) {
        val cmd = buildList {
            // -y overwrites an existing output instead of prompting, which would stall a
            // non-interactive session.
            add("-y")
            add("-i"); add(input.absolutePath)
            // Strip video/cover art and all metadata — keeps only the audio track.
            add("-vn"); add("-map_metadata"); add("-1")
            // Qualities with needsTranscode must set ffmpegCodec and encodeBitrate. A null here
            // throws, and the caller's catch turns that into a failed Result.
            add("-c:a"); add(quality.ffmpegCodec!!)
            add("-b:a"); add(quality.encodeBitrate!!)
            add("-ar"); add("44100")
            if (quality.extension == "m4a") {
                // faststart moves the moov index ahead of the media data, so playback can begin
                // before the whole file is read.
                add("-movflags"); add("+faststart")
            }
            add(output.absolutePath)
        }

        Log.d(TAG, "ffmpeg ${cmd.joinToString(" ")}")
        val session = FFmpegKit.executeWithArguments(cmd.toTypedArray())
        if (!ReturnCode.isSuccess(session.returnCode)) {
            output.delete()
            // Only the last 2000 characters of the log are kept, to bound the logcat message.
            val log = session.allLogsAsString?.takeLast(2000)
            Log.e(TAG, "FFmpeg failed:\n$log")
            throw IllegalStateException("FFmpeg encoding failed (code ${session.returnCode})")
        }
    }

    /**
     * Download [url] to [target] using bounded-range requests, retrying each
     * chunk up to [MAX_RETRIES] times on I/O errors.
     * [onFraction] receives 0f..1f as bytes stream in.
     */
    private fun downloadChunked(url: String, target: File, onFraction: (Float) -> Unit) {
        // offset counts bytes already written to target, so it is both the next Range start and
        // the progress numerator. totalLen -1 means the total is not yet known.
        var offset = 0L
        var totalLen = -1L // -2 = server ignores Range, fetch whole body in one pass
        FileOutputStream(target).use { out ->
            while (totalLen < 0 || offset < totalLen) {
                // end is fixed per chunk, so a retry after a partial read asks for
                // bytes=offset-end from the advanced offset and fetches only the remainder. With
                // CHUNK_SIZE of 10 MiB the first request is bytes=0-10485759.
                val end = offset + CHUNK_SIZE - 1
                var attempt = 0
                while (true) {
                    try {
                        val request = Request.Builder()
                            .url(url)
                            .header(
                                "User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) " +
                                    "Gecko/20100101 Firefox/128.0"
                            )
                            .header("Range", "bytes=$offset-$end")
                            .header("Accept", "*/*")
                            .build()

                        okHttpClient.newCall(request).execute().use { response ->
                            when (response.code) {
                                206 -> {
                                    // Parse total length from Content-Range: bytes a-b/total
                                    response.header("Content-Range")
                                        ?.substringAfter('/')
                                        ?.toLongOrNull()
                                        ?.let { totalLen = it }
                                }
                                // 200 → the server ignored Range; body is the full file.
                                // Stream it as-is from byte 0, dropping earlier bytes, and stop.
                                200 -> {
                                    totalLen = -2L
                                    out.channel.truncate(0L)
                                    offset = 0L
                                }
                                else -> throw IOException("HTTP ${response.code} while downloading audio")
                            }
                            val body: ResponseBody = response.body
                                ?: throw IOException("Empty response body")
                            body.byteStream().use { stream ->
                                val buffer = ByteArray(16 * 1024)
                                while (true) {
                                    val read = stream.read(buffer)
                                    if (read == -1) break
                                    out.write(buffer, 0, read)
                                    offset += read
                                    // No progress is reported while the total is unknown or when
                                    // the server sent the whole body (-2).
                                    if (totalLen > 0) {
                                        onFraction((offset.toFloat() / totalLen).coerceIn(0f, 1f))
                                    }
                                }
                            }
                        }
                        break
                    } catch (e: IOException) {
                        attempt++
                        Log.w(TAG, "Chunk at $offset failed (attempt $attempt): ${e.message}")
                        if (attempt >= MAX_RETRIES) throw e
                        // Backoff is 1 s, then 2 s. The third failure rethrows, so MAX_RETRIES
                        // counts total attempts, not extra ones.
                        Thread.sleep(1000L * attempt)
                    }
                }
                if (totalLen == -2L) break
                // A 206 without a parsable Content-Range total leaves totalLen at -1, so the loop
                // stops after this one chunk instead of running with no known end.
                if (totalLen < 0) break
            }
        }
    }

    /**
     * Remux DASH/fragmented MP4 → standard MP4 using Media3 [Transformer].
     *
     * Runs on the main thread and suspends until the listener reports
     * completion or an error; cancelling the coroutine cancels the export.
     */
    private suspend fun remuxToStandardMp4(context: Context, input: File, output: File) {
        // Transformer is built, started and cancelled on the main looper thread, and its listener
        // callbacks arrive on that same thread.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { cont ->
                val transformer = Transformer.Builder(context.applicationContext)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(
                            composition: androidx.media3.transformer.Composition,
                            exportResult: androidx.media3.transformer.ExportResult
                        ) {
                            // isActive stops a late callback from resuming a continuation that was
                            // already cancelled or resumed, which would throw.
                            if (cont.isActive) cont.resumeWith(Result.success(Unit))
                        }
                        override fun onError(
                            composition: androidx.media3.transformer.Composition,
                            exportResult: androidx.media3.transformer.ExportResult,
                            exportException: androidx.media3.transformer.ExportException
                        ) {
                            if (cont.isActive) cont.resumeWith(Result.failure(exportException))
                        }
                    })
                    .build()
                transformer.start(MediaItem.fromUri(Uri.fromFile(input)), output.absolutePath)
                cont.invokeOnCancellation { transformer.cancel() }
            }
        }
    }

    /**
     * YouTube video ID extraction supporting watch, shorts, youtu.be and embed
     * links. Search URLs and non-http input fall back to a YouTube search.
     */
    fun extractVideoId(url: String): String? {
        try {
            val uri = Uri.parse(url)
            val path = uri.path ?: ""
            val host = uri.host ?: ""
            val videoId = when {
                path.contains("/watch") -> uri.getQueryParameter("v")
                path.startsWith("/shorts/") -> uri.pathSegments.getOrNull(1)
                host.contains("youtu.be") -> uri.pathSegments.firstOrNull()
                path.startsWith("/embed/") -> uri.pathSegments.getOrNull(1)
                else -> uri.getQueryParameter("v")
            }
            // Only an 11-character ID is accepted. Anything else, including parse exceptions,
            // falls through to the search check below.
            if (videoId?.length == 11) return videoId
        } catch (_: Exception) {
            // If parsing fails, it might be a raw query string
        }
        // Plain text without an http prefix, or a results-page URL, triggers a network search.
        // This public function can therefore block and belongs off the main thread.
        if (url.contains("search_query=") || !url.startsWith("http")) {
            return searchYouTubeVideoId(url)
        }
        return null
    }

    /**
     * Search YouTube website for a video ID (fallback for raw query strings).
     */
    fun searchYouTubeVideoId(queryOrUrl: String): String? {
        return try {
            val actualQuery = if (queryOrUrl.contains("search_query=")) {
                // The value is taken as-is because it is already URL-encoded in the incoming URL.
                // Plain text is encoded below.
                queryOrUrl.substringAfter("search_query=").substringBefore("&")
            } else {
                URLEncoder.encode(queryOrUrl, "UTF-8")
            }
            val searchUrl = "https://www.youtube.com/results?search_query=$actualQuery"
            val req = Request.Builder()
                .url(searchUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .header("Accept-Language", "en-US,en;q=0.9")
                .build()
            okHttpClient.newCall(req).execute().use { response ->
                if (response.isSuccessful) {
                    val html = response.body?.string() ?: ""
                    // Takes the first 11-character ID in the page, from either a "videoId" JSON
                    // field or a /watch?v= link.
                    val regex = """(?:"videoId"|/watch\?v=):?"?([\w-]{11})""".toRegex()
                    val match = regex.find(html)
                    match?.groupValues?.get(1)
                } else null
            }
        } catch (e: Exception) {
            // Any network or parse error yields null, the same as finding no match.
            null
        }
    }

    @Volatile
    private var newPipeInitialized = false
    /**
     * The volatile flag keeps the fast path lock-free. The re-check inside synchronized makes
     * NewPipe.init run once even when two calls race.
     */
    private fun ensureNewPipe() {
        if (!newPipeInitialized) {
            synchronized(this) {
                if (!newPipeInitialized) {
                    NewPipe.init(NewPipeOkHttpDownloader.instance)
                    newPipeInitialized = true
                }
            }
        }
    }
}
