/*
 * Stands in for www.youtube.com and m.youtube.com: the results page (`/results?search_query=`), whose entries carry the
 * "videoId" and /watch?v= forms that the programs' search reads; the watch page (`/watch?v=`), whose
 * ytInitialPlayerResponse lists the video's audio streams for the NewPipe replacement; and those streams
 * (`/videoplayback`, AAC in M4A), answered with Range support. Videos are the stand-in catalog's songs.
 */
package com.brivonor.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class YouTubeService(private val catalog: Catalog) {

    /** The audio formats offered for every video: itag to AAC bitrate in kbps. */
    private val audioItags = mapOf(139 to 48, 140 to 128)

    fun handle(request: StandInRequest) {
        when (request.path) {
            "/results" -> results(request)
            "/watch" -> watch(request)
            "/videoplayback" -> stream(request)
            else -> request.respond(404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun results(request: StandInRequest) {
        val query = request.query["search_query"] ?: ""
        val songs = catalog.search(query)
        val renderers = JsonArray()
        songs.forEach { song ->
            renderers.add(JsonObject().apply {
                // Each renderer sits straight in contents with plain-string title, ownerText and
                // lengthSeconds. YouTube nests videoRenderer entries under section and item
                // renderers and gives their texts as runs objects.
                add("videoRenderer", JsonObject().apply {
                    addProperty("videoId", song.videoId)
                    addProperty("title", title(song))
                    addProperty("ownerText", song.artist)
                    addProperty("lengthSeconds", song.seconds.toString())
                })
            })
        }
        val page = listOf(
            "<!DOCTYPE html>",
            "<html><head><meta charset=\"utf-8\"><title>${html(query)} - YouTube</title></head>",
            "<body>",
            "<script>var ytInitialData = ${JsonObject().apply { add("contents", renderers) }};</script>",
            "<ul>"
        ) + songs.map { song ->
            "<li><a href=\"/watch?v=${song.videoId}\">${html(title(song))}</a></li>"
        } + listOf("</ul>", "</body></html>")
        request.respond(200, "text/html; charset=utf-8", page.joinToString("\n").toByteArray())
    }

    private fun watch(request: StandInRequest) {
        val videoId = request.query["v"] ?: ""
        val song = catalog.byVideoId(videoId)
        val player = JsonObject()
        if (song == null) {
            player.add("playabilityStatus", JsonObject().apply {
                addProperty("status", "ERROR")
                addProperty("reason", "Video unavailable")
            })
        } else {
            player.add("playabilityStatus", JsonObject().apply { addProperty("status", "OK") })
            player.add("videoDetails", JsonObject().apply {
                addProperty("videoId", song.videoId)
                addProperty("title", title(song))
                addProperty("lengthSeconds", song.seconds.toString())
                addProperty("author", song.artist)
            })
            val formats = JsonArray()
            audioItags.forEach { (itag, kbps) ->
                formats.add(JsonObject().apply {
                    addProperty("itag", itag)
                    // Points back to this same host. YouTube's stream URLs are on separate
                    // video-serving hosts and carry signed, expiring parameters.
                    addProperty("url", "https://www.youtube.com/videoplayback?v=${song.videoId}&itag=$itag")
                    addProperty("mimeType", "audio/mp4; codecs=\"mp4a.40.2\"")
                    addProperty("averageBitrate", kbps * 1000)
                })
            }
            player.add("streamingData", JsonObject().apply { add("adaptiveFormats", formats) })
        }
        val page = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>${html(song?.let { title(it) } ?: "YouTube")} - YouTube</title></head>
            <body>
            <script>var ytInitialPlayerResponse = $player;</script>
            </body></html>
        """.trimIndent()
        request.respond(200, "text/html; charset=utf-8", page.toByteArray())
    }

    private fun stream(request: StandInRequest) {
        val song = catalog.byVideoId(request.query["v"] ?: "")
        val kbps = audioItags[request.query["itag"]?.toIntOrNull()]
        if (song == null || kbps == null) {
            request.respond(404, "text/plain", "Not found".toByteArray())
            return
        }
        request.respondMedia("audio/mp4", Media.toneM4a(song, kbps))
    }

    private fun title(song: CatalogSong) = "${song.artist} - ${song.name}"

    private fun html(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
