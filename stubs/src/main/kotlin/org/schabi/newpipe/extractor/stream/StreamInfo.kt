/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor.stream

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/** A video's title, its length in seconds and its audio streams. */
class StreamInfo(val name: String, val duration: Long, val audioStreams: List<AudioStream>) {

    companion object {
        private const val PLAYER_RESPONSE = "ytInitialPlayerResponse"

        /** Fetches the watch page at [url] through NewPipe's downloader and reads it. */
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val downloader = NewPipe.getDownloader() ?: throw ExtractionException("NewPipe.init was not called")
            val response = downloader.execute(
                Request("GET", url, mapOf("Accept-Language" to listOf("en-US,en;q=0.9")), null)
            )
            if (response.responseCode() == 429) throw ReCaptchaException("${service.name} asks for a captcha", url)
            if (response.responseCode() !in 200..299) {
                throw ExtractionException("${service.name} answered HTTP ${response.responseCode()} for $url")
            }
            val page = response.responseBody()
            val at = page.indexOf(PLAYER_RESPONSE)
            if (at < 0) throw ExtractionException("No player response in the page of $url")
            // The JSON value after "ytInitialPlayerResponse = "; the reader stops at its end.
            val player = JsonParser.parseReader(JsonReader(StringReader(page.substring(page.indexOf('{', at)))))
                .asJsonObject

            val playability = player.getAsJsonObject("playabilityStatus")
            if (playability?.get("status")?.asString != "OK") {
                throw ExtractionException(playability?.get("reason")?.asString ?: "The video can't be played")
            }
            val details = player.getAsJsonObject("videoDetails")
            val formats = player.getAsJsonObject("streamingData")?.getAsJsonArray("adaptiveFormats")
                ?.map { it.asJsonObject } ?: emptyList()
            val audioStreams = formats
                .filter { it.get("mimeType")?.asString?.startsWith("audio/") == true && it.has("url") }
                .map { format -> audioStream(format) }
            return StreamInfo(
                name = details.get("title").asString,
                duration = details.get("lengthSeconds").asString.toLong(),
                audioStreams = audioStreams
            )
        }

        private fun audioStream(format: JsonObject): AudioStream {
            val mimeType = format.get("mimeType").asString.substringBefore(';').trim()
            return AudioStream(
                itag = format.get("itag").asInt,
                content = format.get("url").asString,
                isUrl = true,
                format = MediaFormat.entries.firstOrNull { it.mimeType == mimeType },
                deliveryMethod = DeliveryMethod.PROGRESSIVE_HTTP,
                // The page gives bits per second.
                averageBitrate = format.get("averageBitrate")?.asInt?.div(1000) ?: -1,
                audioTrackType = null
            )
        }
    }
}
