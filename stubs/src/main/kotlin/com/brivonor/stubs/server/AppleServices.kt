/*
 * Stands in for itunes.apple.com (the Search API `/search`, and the artwork and short previews that its results point
 * at) and rss.applemarketingtools.com (`/api/v2/{country}/music/most-played/{n}/songs.json`), answered from the
 * stand-in catalog.
 */
package com.brivonor.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class AppleServices(private val catalog: Catalog) {

    private val chartPath = Regex("/api/v2/([a-z]{2})/music/most-played/(\\d+)/songs\\.json")
    private val artworkPath = Regex("/artwork/(\\d+)/(\\d+)x(\\d+)bb\\.png")
    private val previewPath = Regex("/preview/(\\d+)\\.wav")

    fun handleItunes(request: StandInRequest) {
        artworkPath.matchEntire(request.path)?.let { match ->
            val song = catalog.byTrackId(match.groupValues[1].toLong()) ?: return notFound(request)
            request.respond(200, "image/png", Media.picture(song.toneHz * 997, match.groupValues[2].toInt()))
            return
        }
        previewPath.matchEntire(request.path)?.let { match ->
            val song = catalog.byTrackId(match.groupValues[1].toLong()) ?: return notFound(request)
            // Previews here are 10-second WAV tones, unlike the store's previews, which are AAC
            // files of about 30 seconds.
            request.respondMedia("audio/wav", Media.toneWav(song.toneHz, PREVIEW_SECONDS))
            return
        }
        if (request.path != "/search") return notFound(request)

        val entity = request.query["entity"] ?: "song"
        val media = request.query["media"] ?: "all"
        val limit = (request.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val songs = if (entity in listOf("song", "musicTrack") && media in listOf("music", "all")) {
            catalog.search(request.query["term"] ?: "").take(limit)
        } else emptyList()

        val results = JsonArray()
        songs.forEach { song ->
            results.add(JsonObject().apply {
                // Only these fields are set here, while the real Search API also gives each track
                // its ids, prices, release date and more.
                addProperty("wrapperType", "track")
                addProperty("kind", "song")
                addProperty("trackId", song.trackId)
                addProperty("artistName", song.artist)
                addProperty("collectionName", song.album)
                addProperty("trackName", song.name)
                addProperty("artworkUrl100", artworkUrl(song))
                addProperty("previewUrl", "https://itunes.apple.com/preview/${song.trackId}.wav")
                addProperty("trackTimeMillis", song.seconds * 1000L)
                addProperty("primaryGenreName", song.genre)
            })
        }
        request.respondJson(200, JsonObject().apply {
            addProperty("resultCount", results.size())
            add("results", results)
        }.toString())
    }

    fun handleCharts(request: StandInRequest) {
        val match = chartPath.matchEntire(request.path) ?: return notFound(request)
        val country = match.groupValues[1]
        val songs = catalog.chart(country).take(match.groupValues[2].toInt())

        val results = JsonArray()
        songs.forEach { song ->
            results.add(JsonObject().apply {
                addProperty("artistName", song.artist)
                addProperty("id", song.trackId.toString())
                addProperty("name", song.name)
                addProperty("kind", "songs")
                addProperty("artworkUrl100", artworkUrl(song))
                add("genres", JsonArray().apply { add(JsonObject().apply { addProperty("name", song.genre) }) })
            })
        }
        request.respondJson(200, JsonObject().apply {
            add("feed", JsonObject().apply {
                addProperty("title", "Top Songs")
                addProperty("country", country)
                add("results", results)
            })
        }.toString())
    }

    private fun artworkUrl(song: CatalogSong) = "https://itunes.apple.com/artwork/${song.trackId}/100x100bb.png"

    private fun notFound(request: StandInRequest) = request.respond(404, "text/plain", "Not found".toByteArray())

    private companion object {
        const val PREVIEW_SECONDS = 10
    }
}
