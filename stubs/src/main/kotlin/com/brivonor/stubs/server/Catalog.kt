/*
 * Stands in for the music catalogs behind the online services (the store's songs and charts, the video site's
 * videos): reads the stand-in server's catalog.json and finds its songs by the words of a query.
 */
package com.brivonor.stubs.server

import com.google.gson.JsonParser

internal data class CatalogSong(
    val trackId: Long,
    val videoId: String,
    val name: String,
    val artist: String,
    val album: String,
    val genre: String,
    val seconds: Int,
    val toneHz: Int,
    /** Rank in each country's most-played chart, by lower-case country code. */
    val charts: Map<String, Int>
)

internal class Catalog(val songs: List<CatalogSong>) {

    /**
     * The songs that share at least one word with [query] (in title, artist, album or genre), those sharing the most
     * words first, then in catalog order. A query without words finds nothing.
     */
    fun search(query: String): List<CatalogSong> {
        val words = words(query)
        if (words.isEmpty()) return emptyList()
        return songs
            .map { song -> song to words(listOf(song.name, song.artist, song.album, song.genre).joinToString(" ")) }
            .map { (song, songWords) -> song to words.count { it in songWords } }
            .filter { (_, matches) -> matches > 0 }
            .sortedByDescending { (_, matches) -> matches }
            .map { (song, _) -> song }
    }

    /** The songs in [country]'s chart, best rank first. */
    fun chart(country: String): List<CatalogSong> =
        songs.filter { country.lowercase() in it.charts }.sortedBy { it.charts.getValue(country.lowercase()) }

    fun byTrackId(trackId: Long): CatalogSong? = songs.firstOrNull { it.trackId == trackId }

    fun byVideoId(videoId: String): CatalogSong? = songs.firstOrNull { it.videoId == videoId }

    private fun words(text: String): Set<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    companion object {
        fun load(): Catalog {
            val text = Catalog::class.java.getResourceAsStream("catalog.json")!!.bufferedReader().use { it.readText() }
            val songs = JsonParser.parseString(text).asJsonObject.getAsJsonArray("songs").map { element ->
                val o = element.asJsonObject
                CatalogSong(
                    trackId = o.get("trackId").asLong,
                    videoId = o.get("videoId").asString,
                    name = o.get("name").asString,
                    artist = o.get("artist").asString,
                    album = o.get("album").asString,
                    genre = o.get("genre").asString,
                    seconds = o.get("seconds").asInt,
                    toneHz = o.get("toneHz").asInt,
                    charts = o.getAsJsonObject("charts").entrySet().associate { (k, v) -> k.lowercase() to v.asInt }
                )
            }
            return Catalog(songs)
        }
    }
}
