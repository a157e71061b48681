/*
 * Stores the music catalog and the home-screen suggestion cache as JSON files under the app's
 * private files directory, and maps stored media URIs back to real files after they may have
 * moved. On save, each cover and audio URI is written next to its decoded bare file name. On load,
 * both values go through resolveRestoredFileUri, which asks resolveLocalFile to find the file at
 * its path or by name under local_music, album_art, custom_covers or filesDir.
 * extractDecodedFileName is the one rule for turning a URI into a name, shared by saving,
 * resolving and cleanupOrphanedMediaFiles, which deletes media files nothing refers to. The save,
 * load, cleanup, wipe and clear methods print and swallow failures, so callers see null or no
 * effect rather than an exception.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.net.Uri
import com.brivonor.music.data.model.Artist
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; every method works on files under context.filesDir, so loadCatalog only
 * sees what saveCatalog last wrote there.
 */
object PersistentStorageManager {
    /**
     * The whole catalog lives in this one file, overwritten by saveCatalog and deleted by
     * wipeCatalog.
     */
    private const val FILE_NAME = "persistent_catalog.json"
    /**
     * Never read; every suggestions-cache method deletes this file if it is present.
     */
    private const val LEGACY_SUGGESTIONS_CACHE_FILE = "home_suggestions_cache.json"
    /**
     * The suggestions cache that saveSuggestionsCache writes and loadSuggestionsCache reads.
     */
    private const val SUGGESTIONS_CACHE_FILE = "home_suggestions_cache_v2.json"

    /**
     * Returns an existing non-empty regular file, or null. It first tries the URI itself as a
     * path, which needs no Context. After that it searches the app directories by candidate names,
     * first by exact name and then ignoring case. Remote URIs, resource URIs and the two marker
     * strings never resolve.
     */
    fun resolveLocalFile(context: Context?, rawUri: String, explicitFileName: String = ""): File? {
        // Only both-blank gives up at once; a blank rawUri with a non-blank explicitFileName still
        // reaches the search by name.
        if (rawUri.isBlank() && explicitFileName.isBlank()) return null
        if (rawUri.startsWith("http://", ignoreCase = true) || rawUri.startsWith("https://", ignoreCase = true)) return null
        if (rawUri.startsWith("android.resource://", ignoreCase = true)) return null
        // These two exact values are treated as markers, not as paths.
        if (rawUri == "local_folder" || rawUri == "ACRONYM_NONE") return null

        val strippedUri = rawUri
            .removePrefix("file://")
            .removePrefix("file:")
            .trim()

        // Percent-decoding turns "My%20Song.mp3" into "My Song.mp3"; if decoding throws, the
        // stripped text is used unchanged.
        val decodedUri = try {
            Uri.decode(strippedUri)
        } catch (_: Exception) {
            strippedUri
        }

        // The decoded form is probed before the raw one, and blank strings are dropped so File("")
        // is never checked.
        val directCandidates = listOf(decodedUri, strippedUri).filter { it.isNotBlank() }
        for (candidate in directCandidates) {
            val candidateFile = File(candidate)
            // Zero-length files are rejected here and in both directory passes, so an empty file
            // is never returned.
            if (candidateFile.exists() && candidateFile.isFile && candidateFile.length() > 0L) {
                return candidateFile
            }
        }

        // With no context the directory search cannot run, so a failed direct lookup ends in null.
        val context = context ?: return null

        // The linked set keeps insertion order and drops duplicates, so the explicit name is tried
        // first and a name whose decoded form equals itself appears only once.
        val candidateNames = linkedSetOf<String>()
        if (explicitFileName.isNotBlank()) {
            candidateNames.add(explicitFileName.trim())
            try {
                // Adds the decoded variant, for example "a%20b.jpg" also adds "a b.jpg"; a
                // decoding failure just skips the variant.
                candidateNames.add(Uri.decode(explicitFileName).trim())
            } catch (_: Exception) {}
        }

        val preferredName = extractDecodedFileName(rawUri)
        if (preferredName.isNotBlank()) candidateNames.add(preferredName)

        // The raw last path segment is added alongside its decoded form, so a file saved under
        // either spelling can match.
        val fileNameFromPath = strippedUri.substringAfterLast("/").trim()
        if (fileNameFromPath.isNotBlank()) {
            candidateNames.add(fileNameFromPath)
            try {
                candidateNames.add(Uri.decode(fileNameFromPath).trim())
            } catch (_: Exception) {}
        }

        // Drops any blank entry that decoding or trimming could leave.
        val normalizedCandidateNames = candidateNames
            .filter { it.isNotBlank() }

        // With no name to look for, the directory search would find nothing.
        if (normalizedCandidateNames.isEmpty()) return null

        // These three directories, plus filesDir itself, are the only places searched, and the
        // search does not descend into subfolders.
        val albumArtDir = File(context.filesDir, "album_art")
        val customCoversDir = File(context.filesDir, "custom_covers")
        val localMusicDir = File(context.filesDir, "local_music")

        // Search the directory hinted by the original path first
        val orderedDirs = when {
            rawUri.contains("/local_music/", ignoreCase = false) ->
                listOf(localMusicDir, albumArtDir, customCoversDir, context.filesDir)
            rawUri.contains("/custom_covers/", ignoreCase = false) ->
                listOf(customCoversDir, albumArtDir, localMusicDir, context.filesDir)
            rawUri.contains("/album_art/", ignoreCase = false) ->
                listOf(albumArtDir, customCoversDir, localMusicDir, context.filesDir)
            else ->
                listOf(localMusicDir, albumArtDir, customCoversDir, context.filesDir)
        }

        // Directory order outranks name order: a later candidate name found in a preferred
        // directory wins over the explicit name in a later directory.
        for (dir in orderedDirs) {
            // Missing directories are skipped so that no File is built against them.
            if (!dir.exists()) continue
            for (candidateName in normalizedCandidateNames) {
                val directMatch = File(dir, candidateName)
                if (directMatch.exists() && directMatch.isFile && directMatch.length() > 0L) {
                    return directMatch
                }
            }
        }

        // Fall back to a case-insensitive match on raw or decoded file names
        for (dir in orderedDirs) {
            // listFiles returns null for a missing or unreadable directory, which skips it.
            val children = dir.listFiles() ?: continue
            for (candidateName in normalizedCandidateNames) {
                // Compares each child's raw and decoded name without case, so a stored
                // "My%20Song.MP3" matches the candidate "my song.mp3".
                val match = children.firstOrNull { child ->
                    if (!child.isFile || child.length() <= 0L) return@firstOrNull false
                    child.name.equals(candidateName, ignoreCase = true) ||
                        try {
                            Uri.decode(child.name).equals(candidateName, ignoreCase = true)
                        } catch (_: Exception) {
                            false
                        }
                }
                if (match != null) return match
            }
        }

        // Neither exact nor case-insensitive lookup found a usable file in any directory.
        return null
    }

    fun extractDecodedFileName(rawUri: String): String {
        if (rawUri.isBlank()) return ""
        if (
            rawUri.startsWith("http://", ignoreCase = true) ||
            rawUri.startsWith("https://", ignoreCase = true) ||
            rawUri.startsWith("android.resource://", ignoreCase = true) ||
            rawUri == "local_folder" ||
            rawUri == "ACRONYM_NONE"
        ) {
            return ""
        }

        // The segment is cut both before and after decoding, so "a%2Fb.mp3" decodes to "a/b.mp3"
        // and yields "b.mp3".
        val stripped = rawUri
            .removePrefix("file://")
            .removePrefix("file:")
            .substringAfterLast("/")
            .trim()

        return try {
            Uri.decode(stripped).substringAfterLast("/").trim()
        } catch (_: Exception) {
            // If decoding throws, the undecoded segment is returned.
            stripped
        }
    }

    fun resolveRestoredFileUri(context: Context, rawUri: String, explicitFileName: String = ""): String {
        // Both blank means there is nothing to search by, and the blank value is returned as is.
        if (rawUri.isBlank() && explicitFileName.isBlank()) return rawUri

        // Gives the same result resolveLocalFile's null would, but without calling it.
        if (
            rawUri.startsWith("http://", ignoreCase = true) ||
            rawUri.startsWith("https://", ignoreCase = true) ||
            rawUri.startsWith("android.resource://", ignoreCase = true) ||
            rawUri == "local_folder" ||
            rawUri == "ACRONYM_NONE"
        ) {
            return rawUri
        }

        val resolved = resolveLocalFile(context, rawUri, explicitFileName)
        return if (resolved != null) Uri.fromFile(resolved).toString() else rawUri
    }

    /**
     * Collects lowercase names referenced by songs, playlists and artist images. It then deletes
     * files in local_music whose raw and decoded lowercase names are both missing from the audio
     * set, and does the same in album_art and custom_covers with the image set. Matching is by
     * name only, so a name referenced anywhere keeps a file of that name in either image
     * directory.
     */
    fun cleanupOrphanedMediaFiles(
        context: Context,
        songs: List<Song>,
        playlists: List<Playlist>,
        artistImages: Map<String, String>,
        initialArtistImages: Map<String, String> = emptyMap()
    ) {
        try {
            // Lowercasing here and on the files makes matching case-insensitive; remote and blank
            // media URLs contribute nothing.
            val activeAudioNames = songs
                .mapNotNull { song ->
                    extractDecodedFileName(song.mediaUrl)
                        .takeIf { it.isNotBlank() }
                        ?.lowercase()
                }
                .toSet()

            val activeImageNames = mutableSetOf<String>()
            songs.forEach { song ->
                extractDecodedFileName(song.coverArtUrl)
                    .takeIf { it.isNotBlank() }
                    ?.let { activeImageNames.add(it.lowercase()) }

                // Every song keeps "art_<id>.png" and "art_<id>.jpg" whatever its coverArtUrl
                // says, for example id "42" keeps "art_42.png" and "art_42.jpg".
                activeImageNames.add("art_${song.id}.png".lowercase())
                activeImageNames.add("art_${song.id}.jpg".lowercase())
            }
            playlists.forEach { playlist ->
                extractDecodedFileName(playlist.coverArtUrl)
                    .takeIf { it.isNotBlank() }
                    ?.let { activeImageNames.add(it.lowercase()) }
            }
            artistImages.values.forEach { uri ->
                val decoded = extractDecodedFileName(uri)
                if (decoded.isNotBlank()) activeImageNames.add(decoded.lowercase())
            }
            // Names from either image map count, so an image referenced only by
            // initialArtistImages also survives.
            initialArtistImages.values.forEach { uri ->
                val decoded = extractDecodedFileName(uri)
                if (decoded.isNotBlank()) activeImageNames.add(decoded.lowercase())
            }

            val localMusicDir = File(context.filesDir, "local_music")
            // An empty audio set skips the sweep, so with no songs or only remote songs nothing in
            // local_music is deleted.
            if (localMusicDir.exists() && activeAudioNames.isNotEmpty()) {
                localMusicDir.listFiles()?.forEach { file ->
                    if (!file.isFile) return@forEach
                    val name = file.name.lowercase()
                    // The decoded name is checked too, so "My%20Song.mp3" on disk survives when a
                    // song refers to "My Song.mp3".
                    val decodedName = try {
                        Uri.decode(file.name).lowercase()
                    } catch (_: Exception) {
                        name
                    }
                    if (!activeAudioNames.contains(name) && !activeAudioNames.contains(decodedName)) {
                        // A failed delete is ignored so the sweep goes on with the next file.
                        try { file.delete() } catch (_: Exception) {}
                    }
                }
            }

            // Both image directories are checked against the same set. Because each song adds its
            // art_ names, that set is empty only when there are no songs and no playlist or artist
            // image names, and then nothing is deleted.
            listOf(
                File(context.filesDir, "album_art"),
                File(context.filesDir, "custom_covers")
            ).forEach { dir ->
                if (dir.exists() && activeImageNames.isNotEmpty()) {
                    dir.listFiles()?.forEach { file ->
                        if (!file.isFile) return@forEach
                        val name = file.name.lowercase()
                        val decodedName = try {
                            Uri.decode(file.name).lowercase()
                        } catch (_: Exception) {
                            name
                        }
                        if (!activeImageNames.contains(name) && !activeImageNames.contains(decodedName)) {
                            try { file.delete() } catch (_: Exception) {}
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception here ends the cleanup partway, and files already deleted stay deleted.
            e.printStackTrace()
        }
    }

    /**
     * Writes the whole catalog as one JSON object, replacing the previous file; the keys here must
     * match those loadCatalog reads. Covers and audio are stored both as URI and as decoded file
     * name, so loading can relocate a file whose absolute path no longer exists.
     */
    fun saveCatalog(
        context: Context,
        songs: List<Song>,
        customPlaylists: List<Playlist>,
        createdArtists: Set<String>,
        artistImages: Map<String, String>,
        playlistSortTypes: Map<String, String> = emptyMap(),
        recentPlaylistIds: List<String> = emptyList(),
        recentSongIds: List<String> = emptyList()
    ) {
        try {
            val jsonObj = JSONObject()

            val songsArray = JSONArray()
            songs.forEach { song ->
                val songJson = JSONObject().apply {
                    put("id", song.id)
                    put("title", song.title)
                    put("artist", song.artist)
                    put("album", song.album)
                    put("coverArtUrl", song.coverArtUrl)
                    // The bare name is blank for remote or blank URLs, and resolveLocalFile then
                    // relies on the URI alone.
                    put("coverFileName", extractDecodedFileName(song.coverArtUrl))
                    put("mediaUrl", song.mediaUrl)
                    put("audioFileName", extractDecodedFileName(song.mediaUrl))
                    put("durationMs", song.durationMs)
                    put("genre", song.genre)
                    put("isLiked", song.isLiked)
                }
                songsArray.put(songJson)
            }
            jsonObj.put("songs", songsArray)

            val playlistsArray = JSONArray()
            customPlaylists.forEach { playlist ->
                val playlistJson = JSONObject().apply {
                    put("id", playlist.id)
                    put("title", playlist.title)
                    put("description", playlist.description)
                    put("coverArtUrl", playlist.coverArtUrl)
                    put("coverFileName", extractDecodedFileName(playlist.coverArtUrl))
                    put("creator", playlist.creator)
                    val idsArray = JSONArray()
                    // Stored songIds win; when that list is empty, ids come from the songs list.
                    // distinct keeps first occurrences, so [a, b, a] is saved as [a, b].
                    val activeSongIds = if (playlist.songIds.isNotEmpty()) playlist.songIds else playlist.songs.map { it.id }
                    activeSongIds.distinct().forEach { idsArray.put(it) }
                    put("songIds", idsArray)
                }
                playlistsArray.put(playlistJson)
            }
            jsonObj.put("playlists", playlistsArray)

            val artistsArray = JSONArray()
            createdArtists.forEach { artistsArray.put(it) }
            jsonObj.put("createdArtists", artistsArray)

            val imagesObj = JSONObject()
            // Artist images are saved without a separate file name, so loading resolves them from
            // the URI alone.
            artistImages.forEach { (artist, uri) ->
                imagesObj.put(artist, uri)
            }
            jsonObj.put("artistImages", imagesObj)

            val sortObj = JSONObject()
            // Sort modes are opaque strings keyed by playlist id and copied verbatim in both
            // directions.
            playlistSortTypes.forEach { (playlistId, sortMode) ->
                sortObj.put(playlistId, sortMode)
            }
            jsonObj.put("playlistSortTypes", sortObj)

            val recentArray = JSONArray()
            // List order is preserved, so the recent order survives a round trip.
            recentPlaylistIds.forEach { recentArray.put(it) }
            jsonObj.put("recentPlaylistIds", recentArray)

            val recentSongsArray = JSONArray()
            recentSongIds.forEach { recentSongsArray.put(it) }
            jsonObj.put("recentSongIds", recentSongsArray)

            val file = File(context.filesDir, FILE_NAME)
            // Indented with two spaces; a failed write is only printed, and the caller is not
            // told.
            file.writeText(jsonObj.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Result of loadCatalog. The fields mirror saveCatalog's parameters, the playlists are the
     * custom ones, and every local URI has already gone through resolveRestoredFileUri.
     */
    data class LoadedCatalog(
        val songs: List<Song>,
        val playlists: List<Playlist>,
        val createdArtists: Set<String>,
        val artistImages: Map<String, String>,
        val playlistSortTypes: Map<String, String>,
        val recentPlaylistIds: List<String> = emptyList(),
        val recentSongIds: List<String> = emptyList()
    )

    /**
     * Result of loadSuggestionsCache. timestampMs is the wall-clock save time, and every song in
     * it has an id starting with "online_".
     */
    data class HomeSuggestionsCache(
        val timestampMs: Long,
        val artists: List<Artist>,
        val mixes: List<Playlist>,
        val removedSongIds: Set<String> = emptySet()
    )

    /**
     * Returns null when the file is missing or anything fails to parse. Required keys are read
     * with getString or getLong and throw when absent, so one malformed entry makes the whole
     * catalog null.
     */
    fun loadCatalog(context: Context): LoadedCatalog? {
        return try {
            val file = File(context.filesDir, FILE_NAME)
            if (!file.exists()) return null
            val content = file.readText(Charsets.UTF_8)
            val jsonObj = JSONObject(content)

            // A missing section defaults to empty, so a file without it still loads.
            val songsArray = jsonObj.optJSONArray("songs") ?: JSONArray()
            val songs = mutableListOf<Song>()
            for (i in 0 until songsArray.length()) {
                val sObj = songsArray.getJSONObject(i)
                val rawCoverArt = sObj.optString("coverArtUrl", "")
                val rawCoverFileName = sObj.optString("coverFileName", "")
                val rawMediaUrl = sObj.optString("mediaUrl", "")
                val rawAudioFileName = sObj.optString("audioFileName", "")
                // Each URI is paired with its saved file name, so a moved file is found by name
                // and a missing one keeps its stored URI. genre defaults to "General" and isLiked
                // to false.
                songs.add(
                    Song(
                        id = sObj.getString("id"),
                        title = sObj.getString("title"),
                        artist = sObj.getString("artist"),
                        album = sObj.getString("album"),
                        coverArtUrl = resolveRestoredFileUri(context, rawCoverArt, rawCoverFileName),
                        mediaUrl = resolveRestoredFileUri(context, rawMediaUrl, rawAudioFileName),
                        durationMs = sObj.getLong("durationMs"),
                        genre = sObj.optString("genre", "General"),
                        isLiked = sObj.optBoolean("isLiked", false)
                    )
                )
            }

            val playlistsArray = jsonObj.optJSONArray("playlists") ?: JSONArray()
            val playlists = mutableListOf<Playlist>()
            for (i in 0 until playlistsArray.length()) {
                val pObj = playlistsArray.getJSONObject(i)
                val idsArray = pObj.optJSONArray("songIds") ?: JSONArray()
                val parsedSongIds = mutableListOf<String>()
                for (j in 0 until idsArray.length()) {
                    parsedSongIds.add(idsArray.getString(j))
                }
                // Songs are looked up by id among those just loaded. Ids with no matching song are
                // left out of songs but kept in songIds, and each lookup scans the whole song
                // list.
                val matchingSongs = parsedSongIds.mapNotNull { songId -> songs.firstOrNull { it.id == songId } }
                playlists.add(
                    Playlist(
                        id = pObj.getString("id"),
                        title = pObj.getString("title"),
                        description = pObj.optString("description", ""),
                        coverArtUrl = resolveRestoredFileUri(
                            context,
                            pObj.optString("coverArtUrl", ""),
                            pObj.optString("coverFileName", "")
                        ),
                        songIds = parsedSongIds,
                        songs = matchingSongs,
                        creator = pObj.optString("creator", "You")
                    )
                )
            }

            val artistsArray = jsonObj.optJSONArray("createdArtists") ?: JSONArray()
            val artistsSet = mutableSetOf<String>()
            for (i in 0 until artistsArray.length()) {
                artistsSet.add(artistsArray.getString(i))
            }

            val imagesObj = jsonObj.optJSONObject("artistImages") ?: JSONObject()
            val imagesMap = mutableMapOf<String, String>()
            // Artist images carry no stored file name, so they are resolved from the URI alone.
            imagesObj.keys().forEach { key ->
                imagesMap[key] = resolveRestoredFileUri(context, imagesObj.getString(key))
            }

            val sortObj = jsonObj.optJSONObject("playlistSortTypes") ?: JSONObject()
            val sortMap = mutableMapOf<String, String>()
            // Sort modes come back exactly as saved, without any check.
            sortObj.keys().forEach { key ->
                sortMap[key] = sortObj.getString(key)
            }

            val recentArray = jsonObj.optJSONArray("recentPlaylistIds") ?: JSONArray()
            val recentList = mutableListOf<String>()
            for (i in 0 until recentArray.length()) {
                recentList.add(recentArray.getString(i))
            }

            val recentSongsArray = jsonObj.optJSONArray("recentSongIds") ?: JSONArray()
            val recentSongsList = mutableListOf<String>()
            for (i in 0 until recentSongsArray.length()) {
                recentSongsList.add(recentSongsArray.getString(i))
            }

            // The recent lists keep their saved order and may name ids that no longer exist.
            LoadedCatalog(
                songs = songs,
                playlists = playlists,
                createdArtists = artistsSet,
                artistImages = imagesMap,
                playlistSortTypes = sortMap,
                recentPlaylistIds = recentList,
                recentSongIds = recentSongsList
            )
        } catch (e: Exception) {
            // Any parse or read error is printed and the caller gets null instead of a partial
            // catalog.
            e.printStackTrace()
            null
        }
    }

    /**
     * Deletes the legacy cache, stamps the current time, and writes artists and mixes with only
     * their "online_" songs, plus the removed song ids. Per-song isLiked is not stored.
     */
    fun saveSuggestionsCache(
        context: Context,
        artists: List<Artist>,
        mixes: List<Playlist>,
        removedSongIds: Set<String> = emptySet()
    ) {
        try {
            val legacyFile = File(context.filesDir, LEGACY_SUGGESTIONS_CACHE_FILE)
            if (legacyFile.exists()) {
                legacyFile.delete()
            }

            val jsonObj = JSONObject()
            // Wall-clock milliseconds, read back as HomeSuggestionsCache.timestampMs.
            jsonObj.put("timestampMs", System.currentTimeMillis())

            val artistsArray = JSONArray()
            artists.forEach { artist ->
                // Only online songs are kept in the suggestions cache
                val onlineSongs = artist.songs.filter { it.id.startsWith("online_") }
                // An artist with no online songs is still saved, with an empty songs array.
                val artistJson = JSONObject().apply {
                    put("id", artist.id)
                    put("name", artist.name)
                    put("imageUrl", artist.imageUrl)
                    val songsJson = JSONArray()
                    onlineSongs.forEach { song ->
                        songsJson.put(
                            JSONObject().apply {
                                put("id", song.id)
                                put("title", song.title)
                                put("artist", song.artist)
                                put("album", song.album)
                                put("coverArtUrl", song.coverArtUrl)
                                put("mediaUrl", song.mediaUrl)
                                put("durationMs", song.durationMs)
                                put("genre", song.genre)
                            }
                        )
                    }
                    put("songs", songsJson)
                }
                artistsArray.put(artistJson)
            }
            jsonObj.put("artists", artistsArray)

            val mixesArray = JSONArray()
            mixes.forEach { mix ->
                val onlineSongs = mix.songs.filter { it.id.startsWith("online_") }
                val mixJson = JSONObject().apply {
                    put("id", mix.id)
                    put("title", mix.title)
                    put("description", mix.description)
                    put("coverArtUrl", mix.coverArtUrl)
                    put("creator", mix.creator)
                    val songsJson = JSONArray()
                    onlineSongs.forEach { song ->
                        songsJson.put(
                            JSONObject().apply {
                                put("id", song.id)
                                put("title", song.title)
                                put("artist", song.artist)
                                put("album", song.album)
                                put("coverArtUrl", song.coverArtUrl)
                                put("mediaUrl", song.mediaUrl)
                                put("durationMs", song.durationMs)
                                put("genre", song.genre)
                            }
                        )
                    }
                    put("songs", songsJson)
                }
                mixesArray.put(mixJson)
            }
            jsonObj.put("mixes", mixesArray)

            val removedArray = JSONArray()
            removedSongIds.forEach { removedArray.put(it) }
            // Written as an array; loading collapses duplicates into a set.
            jsonObj.put("removedSongIds", removedArray)

            val file = File(context.filesDir, SUGGESTIONS_CACHE_FILE)
            // Overwrites the previous cache in full.
            file.writeText(jsonObj.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The legacy file is deleted even when no current cache exists. Returns null when the file is
     * missing or fails to parse.
     */
    fun loadSuggestionsCache(context: Context): HomeSuggestionsCache? {
        return try {
            val legacyFile = File(context.filesDir, LEGACY_SUGGESTIONS_CACHE_FILE)
            if (legacyFile.exists()) {
                legacyFile.delete()
            }

            val file = File(context.filesDir, SUGGESTIONS_CACHE_FILE)
            if (!file.exists()) return null
            val jsonObj = JSONObject(file.readText(Charsets.UTF_8))
            // A missing timestamp reads as 0.
            val timestamp = jsonObj.optLong("timestampMs", 0L)

            val artistsArray = jsonObj.optJSONArray("artists") ?: JSONArray()
            val artists = mutableListOf<Artist>()
            for (i in 0 until artistsArray.length()) {
                val artistObj = artistsArray.getJSONObject(i)
                val songsArray = artistObj.optJSONArray("songs") ?: JSONArray()
                val songs = mutableListOf<Song>()
                for (j in 0 until songsArray.length()) {
                    val songObj = songsArray.getJSONObject(j)
                    val songId = songObj.getString("id")
                    // Entries whose id lacks the "online_" prefix are skipped on load as well.
                    // Missing mediaUrl, durationMs and genre default to "", 210000 and "Top Hit",
                    // and isLiked is always false.
                    if (songId.startsWith("online_")) {
                        songs.add(
                            Song(
                                id = songId,
                                title = songObj.getString("title"),
                                artist = songObj.getString("artist"),
                                album = songObj.getString("album"),
                                coverArtUrl = songObj.getString("coverArtUrl"),
                                mediaUrl = songObj.optString("mediaUrl", ""),
                                durationMs = songObj.optLong("durationMs", 210000L),
                                genre = songObj.optString("genre", "Top Hit"),
                                isLiked = false
                            )
                        )
                    }
                }
                // id and name are required and throw when absent; a missing imageUrl becomes "".
                artists.add(
                    Artist(
                        id = artistObj.getString("id"),
                        name = artistObj.getString("name"),
                        imageUrl = artistObj.optString("imageUrl", ""),
                        songs = songs
                    )
                )
            }

            val mixesArray = jsonObj.optJSONArray("mixes") ?: JSONArray()
            val mixes = mutableListOf<Playlist>()
            for (i in 0 until mixesArray.length()) {
                val mixObj = mixesArray.getJSONObject(i)
                val songsArray = mixObj.optJSONArray("songs") ?: JSONArray()
                val songs = mutableListOf<Song>()
                for (j in 0 until songsArray.length()) {
                    val songObj = songsArray.getJSONObject(j)
                    val songId = songObj.getString("id")
                    if (songId.startsWith("online_")) {
                        songs.add(
                            Song(
                                id = songId,
                                title = songObj.getString("title"),
                                artist = songObj.getString("artist"),
                                album = songObj.getString("album"),
                                coverArtUrl = songObj.getString("coverArtUrl"),
                                mediaUrl = songObj.optString("mediaUrl", ""),
                                durationMs = songObj.optLong("durationMs", 210000L),
                                genre = songObj.optString("genre", "Top Hit"),
                                isLiked = false
                            )
                        )
                    }
                }
                // songIds are built from the filtered songs, so the two lists always match, and a
                // missing creator gets a fixed default string.
                mixes.add(
                    Playlist(
                        id = mixObj.getString("id"),
                        title = mixObj.getString("title"),
                        description = mixObj.optString("description", ""),
                        coverArtUrl = mixObj.optString("coverArtUrl", ""),
                        songIds = songs.map { it.id },
                        songs = songs,
                        creator = mixObj.optString("creator", "Brivonor Mix")
                    )
                )
            }

            // Duplicate ids in the file collapse into one set entry.
            val removedArray = jsonObj.optJSONArray("removedSongIds") ?: JSONArray()
            val removedSongIds = mutableSetOf<String>()
            for (i in 0 until removedArray.length()) {
                removedSongIds.add(removedArray.getString(i))
            }

            // Missing sections come back as empty lists or an empty set.
            HomeSuggestionsCache(timestampMs = timestamp, artists = artists, mixes = mixes, removedSongIds = removedSongIds)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Deletes the catalog file and each entry directly inside local_music, album_art and
     * custom_covers. The directories themselves are kept, and the suggestions cache is not
     * touched.
     */
    fun wipeCatalog(context: Context) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            if (file.exists()) file.delete()
            
            listOf(
                File(context.filesDir, "local_music"),
                File(context.filesDir, "album_art"),
                File(context.filesDir, "custom_covers")
            ).forEach { dir ->
                if (dir.exists()) {
                    // Each deletion is guarded on its own, so one failure does not stop the rest.
                    dir.listFiles()?.forEach {
                        try { it.delete() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes both the legacy and the current suggestions cache files, leaving the catalog and
     * media files alone.
     */
    fun clearSuggestionsCache(context: Context) {
        try {
            val legacyFile = File(context.filesDir, LEGACY_SUGGESTIONS_CACHE_FILE)
            if (legacyFile.exists()) legacyFile.delete()

            val file = File(context.filesDir, SUGGESTIONS_CACHE_FILE)
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
