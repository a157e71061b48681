/*
 * Keeps a music library's state on local disk: a JSON catalog of songs, playlists, artists and
 * recents, plus a separate JSON cache of suggested artists and mixes. Both live in a hidden folder
 * under the user's home, which also has subfolders for audio files, album art and custom covers.
 * Saving writes each song's media URL together with a decoded file name. Loading passes every
 * stored media and cover URI through resolveRestoredFileUri, which calls resolveLocalFile to find
 * a matching file on disk. If it finds one, the URI is replaced with that file's absolute path.
 * Every folder getter creates its folder on demand, so callers need no setup step.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * PERSISTENT STORAGE MANAGER FOR BRIVONOR MUSIC
 * ==============================================
 * Manages local storage of music files, album art, and metadata database.
 * Directory layout:
 * - storage_dir: System.getProperty("user.home") + "/.brivonor"
 * - local_music_dir: storage_dir + "/local_music"
 * - album_art_dir: storage_dir + "/album_art"
 * - custom_covers_dir: storage_dir + "/custom_covers"
 * - Filename decoder helper: URLDecoder.decode(..., "UTF-8") to get clean disk file names.
 */
object PersistentStorageManager {

    /**
     * Catalog file name inside the storage folder; saveCatalog, loadCatalog and wipeCatalog all
     * build the same path from it, so renaming it leaves any earlier catalog unread.
     */
    private const val CATALOG_FILE_NAME = "persistent_catalog.json"
    /**
     * Suggestions cache file name, kept apart from the catalog so clearing suggestions never
     * touches the user's library.
     */
    private const val SUGGESTIONS_FILE_NAME = "suggestions_cache.json"

    /**
     * Gets the primary platform storage directory: ~/.brivonor
     */
    fun getStorageDir(): File {
        // If the JVM reports no user.home, "." makes the folder relative to the process's working
        // directory.
        val userHome = System.getProperty("user.home") ?: "."
        val dir = File(userHome, ".brivonor")
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so on failure the returned File still names a
            // folder that does not exist, and later reads or writes inside it throw.
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Gets the local music files folder: ~/.brivonor/local_music
     */
    fun getLocalMusicDir(): File {
        // getStorageDir runs first and creates the parent, so this mkdirs only has to add one
        // level.
        val dir = File(getStorageDir(), "local_music")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Gets the album art/covers folder: ~/.brivonor/album_art
     */
    fun getAlbumArtDir(): File {
        // Same create-on-demand pattern; resolveLocalFile searches this folder second.
        val dir = File(getStorageDir(), "album_art")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Gets the custom user-uploaded covers folder: ~/.brivonor/custom_covers
     */
    fun getCustomCoversDir(): File {
        // Same create-on-demand pattern; resolveLocalFile searches this folder third, after
        // local_music and album_art.
        val dir = File(getStorageDir(), "custom_covers")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Helper to extract the decoded file name from a URI string.
     * Strips "file://"/"file:" prefixes and leading path segments, then URL-decodes the
     * remaining name and strips any path segments the decoding revealed.
     * Returns "" for blank input, web URLs and special keywords.
     */
    fun extractDecodedFileName(rawUri: String): String {
        // The returned "" doubles as "no local name"; callers test isNotBlank before using the
        // result.
        if (rawUri.isBlank()) return ""
        // Skip web URLs and special keywords
        if (rawUri.startsWith("http://", true) || rawUri.startsWith("https://", true)) return ""
        // These two exact strings, compared case-sensitively, are treated as markers rather than
        // paths.
        if (rawUri == "local_folder" || rawUri == "ACRONYM_NONE") return ""

        var workingUri = rawUri.removePrefix("file://").removePrefix("file:")
        // Strip leading paths
        workingUri = workingUri.substringAfterLast("/").substringAfterLast("\\").trim()

        // URL decode once (convert %20 to spaces, retain spaces!)
        try {
            val step1 = URLDecoder.decode(workingUri, "UTF-8")
            // Splitting again catches separators that were percent-encoded. For example,
            // "a%2Fb.mp3" decodes to "a/b.mp3" and ends as "b.mp3".
            workingUri = step1.substringAfterLast("/").substringAfterLast("\\").trim()
        } catch (e: Exception) {
            // Safe fallback if decode fails
        }
        // If decoding threw, for example on a stray "%zz", the trimmed but still encoded name is
        // returned.
        return workingUri
    }

    /**
     * The path in a file: URI or plain path, read literally: "file:///home/a.png" gives
     * "/home/a.png", and "file:///C:/a.png" gives "C:/a.png".
     */
    fun literalFilePath(rawUri: String): String =
        rawUri.removePrefix("file://").removePrefix("file:")
            .let { if (Regex("^/[A-Za-z]:").containsMatchIn(it)) it.substring(1) else it }

    /**
     * Case-insensitive file resolver that tracks down files in the local disk storage
     * by checking multiple candidate file names derived from rawUri and explicit fields.
     */
    fun resolveLocalFile(rawUri: String, explicitFileName: String = "", songId: String = "", playlistId: String = "", artistName: String = ""): File? {
        // The method returns null only when every hint is blank; any one non-blank argument is
        // enough to start a search.
        if (rawUri.isBlank() && explicitFileName.isBlank() && songId.isBlank() && playlistId.isBlank() && artistName.isBlank()) return null
        // Only rawUri is checked here, so a web URL ends the lookup even when explicitFileName,
        // songId, playlistId or artistName are set.
        if (rawUri.startsWith("http://", true) || rawUri.startsWith("https://", true)) return null
        // Same marker strings as in extractDecodedFileName; they also stop the search regardless
        // of the other arguments.
        if (rawUri == "local_folder" || rawUri == "ACRONYM_NONE") return null

        // Path logic: Let's check if rawUri itself is an absolute path or file URL
        val cleanPath = rawUri.removePrefix("file://").removePrefix("file:").trim()

        // The whole path is decoded here, not just the last segment, so "/music/My%20Song.mp3" can
        // match a real "/music/My Song.mp3".
        val decodedPath = try {
            java.net.URLDecoder.decode(cleanPath, "UTF-8")
        } catch (e: Exception) {
            // A malformed escape keeps the undecoded path, so the direct check below still tries
            // it as written.
            cleanPath
        }

        // 1. Try direct path resolution
        val pathsToTry = listOf(decodedPath, cleanPath)
        // The decoded form is tried before the raw one. A relative path is resolved against the
        // process's working directory, not the storage folder.
        for (p in pathsToTry) {
            if (p.isNotBlank()) {
                val directFile = File(p)
                // A zero-length file is rejected in every check, so an empty or partly written
                // file never counts as a match.
                if (directFile.exists() && directFile.isFile && directFile.length() > 0) {
                    // A hit here returns before any candidate names are built, so absolute paths
                    // that still exist take priority over files in the storage folders.
                    return directFile
                }
            }
        }

        // 2. Compile candidate names to search for in persistent stores
        val candidateNames = mutableSetOf<String>()

        // Add explicit file name if provided
        if (explicitFileName.isNotBlank()) {
            // The name is added both trimmed as written and URL-decoded; the set keeps just one
            // copy when the two forms are the same.
            candidateNames.add(explicitFileName.trim())
            try { candidateNames.add(java.net.URLDecoder.decode(explicitFileName, "UTF-8").trim()) } catch (e: Exception) {}
        }

        // Extract file name from URI
        val extracted = extractDecodedFileName(rawUri)
        if (extracted.isNotBlank()) {
            // Gives the name with its folders stripped and decoded once, as extractDecodedFileName
            // defines it.
            candidateNames.add(extracted)
        }

        // Also add the unencoded raw names
        val baseRaw = cleanPath.substringAfterLast("/").substringAfterLast("\\").trim()
        if (baseRaw.isNotBlank()) {
            // This is the last path segment before decoding. It covers files saved on disk under
            // their percent-encoded names.
            candidateNames.add(baseRaw)
            // If decoding throws, the add is skipped and only the undecoded form stays in the set.
            try { candidateNames.add(java.net.URLDecoder.decode(baseRaw, "UTF-8").trim()) } catch (e: Exception) {}
        }

        // Generate synthetic backup names
        if (songId.isNotBlank()) {
            // These synthetic names come after the names taken from the URI. mutableSetOf keeps
            // insertion order, so the names derived from the URI are checked first in each folder.
            candidateNames.add("art_$songId.jpg")
            candidateNames.add("art_$songId.png")
            candidateNames.add("art_$songId.webp")
            candidateNames.add("art_$songId.jpeg")
        }
        if (playlistId.isNotBlank()) {
            // Playlist covers are searched under two prefixes, with only the .jpg and .png
            // extensions.
            candidateNames.add("cover_$playlistId.jpg")
            candidateNames.add("pl_$playlistId.jpg")
            candidateNames.add("cover_$playlistId.png")
        }
        if (artistName.isNotBlank()) {
            // Every character outside letters, digits, "_" and "-" becomes "_". For example,
            // "AC/DC Live" gives "artist_AC_DC_Live.jpg".
            val safeName = artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            candidateNames.add("artist_$safeName.jpg")
            candidateNames.add("cover_$safeName.jpg")
        }

        // This filter catches blanks that can survive trim, such as a decoded name that consists
        // only of a path separator.
        val filteredCandidates = candidateNames.filter { it.isNotBlank() }
        if (filteredCandidates.isEmpty()) return null

        // Calling these getters creates any missing folders as a side effect, even when the lookup
        // finds nothing.
        val localDir = getLocalMusicDir()
        val artDir = getAlbumArtDir()
        val customDir = getCustomCoversDir()
        val rootDir = getStorageDir()

        // Search priority is local_music, then album_art, then custom_covers, then the .brivonor
        // root itself. Each getter above also creates its folder if it is missing.
        val directories = listOf(localDir, artDir, customDir, rootDir)

        // 3. FAST check: Direct file exists in priority order
        for (dir in directories) {
            // Folders form the outer loop. A candidate listed later that exists in local_music
            // therefore wins over an earlier candidate that exists only in album_art.
            if (dir.exists()) {
                for (name in filteredCandidates) {
                    // File(dir, name) joins the name as written. On a case-sensitive file system,
                    // "song.MP3" does not match "song.mp3" in this pass.
                    val targetFile = File(dir, name)
                    if (targetFile.exists() && targetFile.isFile && targetFile.length() > 0) {
                        return targetFile
                    }
                }
            }
        }

        // 4. SLOW fallback: search physical files via listFiles and case-insensitive comparing
        for (dir in directories) {
            // listFiles returns null on an I/O error or for a non-folder; that folder is skipped.
            // Each folder is listed once and then scanned for every candidate.
            val files = dir.listFiles() ?: continue
            for (name in filteredCandidates) {
                // The first file in listing order that matches wins. Listing order depends on the
                // file system, so two names differing only in case can resolve differently on
                // different machines.
                val matched = files.find { f ->
                    f.isFile && f.length() > 0 && (
                        f.name.equals(name, ignoreCase = true) ||
                        try { java.net.URLDecoder.decode(f.name, "UTF-8").equals(name, ignoreCase = true) } catch (e: Exception) { false }
                    )
                }
                // A file also matches when its own name decodes to the candidate. For example, a
                // file on disk named "My%20Song.mp3" matches the candidate "my song.mp3".
                if (matched != null) {
                    return matched
                }
            }
        }

        // Reached when neither the direct path nor any candidate name in any of the four folders
        // matched a non-empty file.
        return null
    }

    /**
     * Resolves a restored file URI by matching decoded names or full paths
     * with actual files on disk inside the persistent store folders.
     */
    fun resolveRestoredFileUri(rawUri: String, explicitFileName: String = "", songId: String = "", playlistId: String = "", artistName: String = ""): String {
        // This passes the same hints through unchanged; loading code uses this wrapper rather than
        // resolveLocalFile directly.
        val matched = resolveLocalFile(rawUri, explicitFileName, songId, playlistId, artistName)
        // The extra exists check guards against the file vanishing between the lookup and this
        // return.
        if (matched != null && matched.exists()) {
            return matched.absolutePath
        }
        // With no match, the input comes back as given. Web URLs and unmatched local paths
        // therefore survive a load unchanged.
        return rawUri
    }

    /**
     * Save all playlists and songs of the current snapshot.
     */
    fun saveCatalog(
        songs: List<Song>,
        customPlaylists: List<Playlist>,
        createdArtists: Set<String>,
        artistImages: Map<String, String>,
        playlistSortTypes: Map<String, String>,
        recentPlaylistIds: List<String>,
        recentSongIds: List<String>
    ) {
        // Every exception is printed and swallowed, so a failed save leaves the previous file and
        // does not reach the caller.
        try {
            // getStorageDir creates the folder first, so writeText does not fail just because the
            // folder is missing.
            val file = File(getStorageDir(), CATALOG_FILE_NAME)
            val root = JSONObject()

            // Songs
            val songsArr = JSONArray()
            for (song in songs) {
                val obj = JSONObject()
                obj.put("id", song.id)
                obj.put("title", song.title)
                obj.put("artist", song.artist)
                obj.put("album", song.album)
                obj.put("coverArtUrl", song.coverArtUrl)
                obj.put("mediaUrl", song.mediaUrl)
                // The decoded file name is stored next to the full URI. loadCatalog can then find
                // the file by name when the stored absolute path no longer exists.
                obj.put("audioFileName", extractDecodedFileName(song.mediaUrl))
                obj.put("durationMs", song.durationMs)
                obj.put("genre", song.genre)
                obj.put("isLiked", song.isLiked)
                songsArr.put(obj)
            }
            // Top-level songs are kept separately from the full song copies stored inside each
            // playlist below.
            root.put("songs", songsArr)

            // Playlists
            val playlistsArr = JSONArray()
            for (pl in customPlaylists) {
                val obj = JSONObject()
                obj.put("id", pl.id)
                obj.put("title", pl.title)
                obj.put("description", pl.description)
                obj.put("coverArtUrl", pl.coverArtUrl)
                obj.put("creator", pl.creator)
                
                // Playlists store both an ID list and full song objects; loadCatalog reads them
                // back independently and does not check that they agree.
                val songIdsArr = JSONArray()
                for (sid in pl.songIds) {
                    songIdsArr.put(sid)
                }
                obj.put("songIds", songIdsArr)

                val songsInPlArr = JSONArray()
                for (song in pl.songs) {
                    val sObj = JSONObject()
                    sObj.put("id", song.id)
                    sObj.put("title", song.title)
                    sObj.put("artist", song.artist)
                    sObj.put("album", song.album)
                    sObj.put("coverArtUrl", song.coverArtUrl)
                    sObj.put("mediaUrl", song.mediaUrl)
                    // Written for the same reason as the top-level audioFileName: playlist songs
                    // are resolved on load too.
                    sObj.put("audioFileName", extractDecodedFileName(song.mediaUrl))
                    sObj.put("durationMs", song.durationMs)
                    sObj.put("genre", song.genre)
                    sObj.put("isLiked", song.isLiked)
                    songsInPlArr.put(sObj)
                }
                obj.put("songs", songsInPlArr)
                playlistsArr.put(obj)
            }
            root.put("playlists", playlistsArr)

            // Created Artists
            val artistsArr = JSONArray()
            // Set order becomes array order, so the stored order depends on the Set implementation
            // the caller passed in.
            for (a in createdArtists) {
                artistsArr.put(a)
            }
            root.put("createdArtists", artistsArr)

            // Artist Images
            val imagesObj = JSONObject()
            for ((k, v) in artistImages) {
                // Artist image values are stored as given, with no file name saved; on load they
                // are resolved from the URI alone.
                imagesObj.put(k, v)
            }
            root.put("artistImages", imagesObj)

            // Playlist Sort Types
            val sortObj = JSONObject()
            // Sort types are opaque strings here, keyed by playlist ID.
            for ((k, v) in playlistSortTypes) {
                sortObj.put(k, v)
            }
            root.put("playlistSortTypes", sortObj)

            // Recently Played
            val recentPlArr = JSONArray()
            // List order is preserved, so the recents keep the order the caller gave.
            for (pid in recentPlaylistIds) {
                recentPlArr.put(pid)
            }
            root.put("recentPlaylistIds", recentPlArr)

            val recentSongArr = JSONArray()
            for (sid in recentSongIds) {
                recentSongArr.put(sid)
            }
            root.put("recentSongIds", recentSongArr)

            // writeText replaces the whole file, and toString(2) indents with two spaces.
            file.writeText(root.toString(2))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The result of loadCatalog. The two recents lists default to empty, so existing constructor
     * calls without them still compile.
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
     * Load saved catalog snapshot.
     */
    fun loadCatalog(): LoadedCatalog? {
        val file = File(getStorageDir(), CATALOG_FILE_NAME)
        /**
         * A missing file gives null, the same result as a corrupt one, so callers cannot tell the
         * two apart.
         */
        if (!file.exists()) return null

        try {
            // A parse failure jumps to the catch at the end, and the whole catalog is lost rather
            // than just the bad entry.
            val root = JSONObject(file.readText())
            
            // Songs
            val songs = mutableListOf<Song>()
            // A missing array is read as empty, so older files without a given key still load.
            val songsArr = root.optJSONArray("songs") ?: JSONArray()
            for (i in 0 until songsArr.length()) {
                // An entry that is not a JSON object throws and aborts the whole load.
                val obj = songsArr.getJSONObject(i)
                val rawUri = obj.optString("mediaUrl", "")
                // Older files without audioFileName fall back to a name computed from the stored
                // URI.
                val fileName = obj.optString("audioFileName", extractDecodedFileName(rawUri))
                // Each song is looked up on disk once for its media file and once for its cover,
                // so load time grows with the number of songs.
                val resolvedMediaUrl = resolveRestoredFileUri(rawUri, fileName)
                
                val rawCover = obj.optString("coverArtUrl", "")
                // saveCatalog writes no coverFileName key, so this default, the name computed from
                // the cover URI, is what is normally used.
                val coverFile = obj.optString("coverFileName", extractDecodedFileName(rawCover))
                val resolvedCover = resolveRestoredFileUri(rawCover, coverFile)

                songs.add(
                    Song(
                        id = obj.optString("id", "song_$i"),
                        title = obj.optString("title", "Unknown"),
                        artist = obj.optString("artist", "Unknown Artist"),
                        album = obj.optString("album", "Unknown Album"),
                        coverArtUrl = resolvedCover,
                        mediaUrl = resolvedMediaUrl,
                        durationMs = obj.optLong("durationMs", 180000L),
                        genre = obj.optString("genre", "Music"),
                        isLiked = obj.optBoolean("isLiked", false)
                    )
                )
            }

            // Playlists
            val playlists = mutableListOf<Playlist>()
            val plArr = root.optJSONArray("playlists") ?: JSONArray()
            for (i in 0 until plArr.length()) {
                val obj = plArr.getJSONObject(i)
                
                val songIds = mutableListOf<String>()
                val sIdsArr = obj.optJSONArray("songIds") ?: JSONArray()
                for (j in 0 until sIdsArr.length()) {
                    // Playlist song IDs are restored exactly as stored and are not checked against
                    // the loaded songs.
                    songIds.add(sIdsArr.getString(j))
                }

                val plSongs = mutableListOf<Song>()
                val plSongsArr = obj.optJSONArray("songs") ?: JSONArray()
                for (j in 0 until plSongsArr.length()) {
                    val sObj = plSongsArr.getJSONObject(j)
                    val rawUri = sObj.optString("mediaUrl", "")
                    // Playlist song copies are resolved the same way as top-level songs, so each
                    // copy's paths are looked up again.
                    val fileName = sObj.optString("audioFileName", extractDecodedFileName(rawUri))
                    val resolvedMediaUrl = resolveRestoredFileUri(rawUri, fileName)
                    
                    val rawCover = sObj.optString("coverArtUrl", "")
                    val coverFile = sObj.optString("coverFileName", extractDecodedFileName(rawCover))
                    val resolvedCover = resolveRestoredFileUri(rawCover, coverFile)

                    plSongs.add(
                        Song(
                            id = sObj.optString("id", "pl_song_$j"),
                            title = sObj.optString("title", "Unknown"),
                            artist = sObj.optString("artist", "Unknown Artist"),
                            album = sObj.optString("album", "Unknown Album"),
                            coverArtUrl = resolvedCover,
                            mediaUrl = resolvedMediaUrl,
                            durationMs = sObj.optLong("durationMs", 180000L),
                            genre = sObj.optString("genre", "Music"),
                            isLiked = sObj.optBoolean("isLiked", false)
                        )
                    )
                }

                val rawPlCover = obj.optString("coverArtUrl", "")
                val plCoverFile = obj.optString("coverFileName", extractDecodedFileName(rawPlCover))
                // Playlist covers fall back to the URI's own file name; the playlistId hint is not
                // passed here.
                val resolvedPlCover = resolveRestoredFileUri(rawPlCover, plCoverFile)

                playlists.add(
                    Playlist(
                        id = obj.optString("id", "pl_$i"),
                        title = obj.optString("title", "Playlist"),
                        description = obj.optString("description", ""),
                        coverArtUrl = resolvedPlCover,
                        songIds = songIds,
                        songs = plSongs,
                        creator = obj.optString("creator", "You")
                    )
                )
            }

            // Created Artists
            val createdArtists = mutableSetOf<String>()
            val artistsArr = root.optJSONArray("createdArtists") ?: JSONArray()
            for (i in 0 until artistsArr.length()) {
                // A set drops any repeated artist name found in the file.
                createdArtists.add(artistsArr.getString(i))
            }

            // Artist Images
            val artistImages = mutableMapOf<String, String>()
            val imagesObj = root.optJSONObject("artistImages") ?: JSONObject()
            val imageKeys = imagesObj.keys()
            while (imageKeys.hasNext()) {
                val k = imageKeys.next()
                // getString is used here, not an opt method, so a JSON null value makes the load
                // fail.
                val rawArtUrl = imagesObj.getString(k)
                // Only the URI is given, so the artist_ and cover_ synthetic names are not tried
                // for artist images.
                val resolvedArtUrl = resolveRestoredFileUri(rawArtUrl)
                artistImages[k] = resolvedArtUrl
            }

            // Playlist Sort Types
            val playlistSortTypes = mutableMapOf<String, String>()
            val sortObj = root.optJSONObject("playlistSortTypes") ?: JSONObject()
            val sortKeys = sortObj.keys()
            while (sortKeys.hasNext()) {
                val k = sortKeys.next()
                // Values are kept raw; unknown sort names are passed through for the caller to
                // interpret.
                playlistSortTypes[k] = sortObj.getString(k)
            }

            // Recently Played
            val recentPlIds = mutableListOf<String>()
            val recentPlArr = root.optJSONArray("recentPlaylistIds") ?: JSONArray()
            for (i in 0 until recentPlArr.length()) {
                // Recent playlist IDs keep their stored order and are not checked against the
                // loaded playlists.
                recentPlIds.add(recentPlArr.getString(i))
            }

            val recentSongIds = mutableListOf<String>()
            val recentSongArr = root.optJSONArray("recentSongIds") ?: JSONArray()
            for (i in 0 until recentSongArr.length()) {
                // Recent song IDs are likewise kept in order and not checked against the loaded
                // songs.
                recentSongIds.add(recentSongArr.getString(i))
            }

            // Every collection is returned as built here, mutable types exposed through read-only
            // views.
            return LoadedCatalog(
                songs = songs,
                playlists = playlists,
                createdArtists = createdArtists,
                artistImages = artistImages,
                playlistSortTypes = playlistSortTypes,
                recentPlaylistIds = recentPlIds,
                recentSongIds = recentSongIds
            )

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while reading or parsing returns null instead of a partial catalog.
            return null
        }
    }

    /**
     * Delete the saved catalog file.
     */
    fun wipeCatalog() {
        try {
            val file = File(getStorageDir(), CATALOG_FILE_NAME)
            if (file.exists()) {
                // The delete result is ignored; if deletion fails, the old catalog loads again
                // next time.
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ====================================================================================================
    // SUGGESTIONS CACHE PERSISTENCE
    // ====================================================================================================

    data class LoadedSuggestionsCache(
        val timestampMs: Long,
        val artists: List<Artist>,
        val mixes: List<Playlist>,
        val removedSongIds: Set<String>
    )

    /**
     * Save suggested artists, mixes, and removed song IDs together with the save time.
     */
    fun saveSuggestionsCache(
        artists: List<Artist>,
        mixes: List<Playlist>,
        removedSongIds: Set<String>
    ) {
        /**
         * As in saveCatalog, failures are printed and swallowed and the earlier cache file stays
         * as it was.
         */
        try {
            val file = File(getStorageDir(), SUGGESTIONS_FILE_NAME)
            val root = JSONObject()
            // The stored value is wall-clock time at save; the loader returns it unchanged for
            // callers to judge the cache's age.
            root.put("timestampMs", System.currentTimeMillis())

            // Artists
            val artistsArr = JSONArray()
            for (a in artists) {
                val aObj = JSONObject()
                aObj.put("id", a.id)
                aObj.put("name", a.name)
                aObj.put("imageUrl", a.imageUrl)
                
                val sArr = JSONArray()
                for (s in a.songs) {
                    val sObj = JSONObject()
                    sObj.put("id", s.id)
                    sObj.put("title", s.title)
                    sObj.put("artist", s.artist)
                    sObj.put("album", s.album)
                    sObj.put("coverArtUrl", s.coverArtUrl)
                    sObj.put("mediaUrl", s.mediaUrl)
                    // Suggested songs also store the decoded audio name, for the same lookup on
                    // load as catalog songs.
                    sObj.put("audioFileName", extractDecodedFileName(s.mediaUrl))
                    sObj.put("durationMs", s.durationMs)
                    sObj.put("genre", s.genre)
                    sObj.put("isLiked", s.isLiked)
                    sArr.put(sObj)
                }
                aObj.put("songs", sArr)
                artistsArr.put(aObj)
            }
            root.put("artists", artistsArr)

            // Mixes
            val mixesArr = JSONArray()
            for (mix in mixes) {
                val mObj = JSONObject()
                mObj.put("id", mix.id)
                mObj.put("title", mix.title)
                mObj.put("description", mix.description)
                mObj.put("coverArtUrl", mix.coverArtUrl)
                // No songIds array is written for mixes; the loader rebuilds it from the stored
                // songs.
                mObj.put("creator", mix.creator)
                
                val sArr = JSONArray()
                for (s in mix.songs) {
                    val sObj = JSONObject()
                    sObj.put("id", s.id)
                    sObj.put("title", s.title)
                    sObj.put("artist", s.artist)
                    sObj.put("album", s.album)
                    sObj.put("coverArtUrl", s.coverArtUrl)
                    sObj.put("mediaUrl", s.mediaUrl)
                    sObj.put("audioFileName", extractDecodedFileName(s.mediaUrl))
                    sObj.put("durationMs", s.durationMs)
                    sObj.put("genre", s.genre)
                    sObj.put("isLiked", s.isLiked)
                    sArr.put(sObj)
                }
                mObj.put("songs", sArr)
                mixesArr.put(mObj)
            }
            root.put("mixes", mixesArr)

            // Removed song IDs
            val exemptArr = JSONArray()
            for (sid in removedSongIds) {
                exemptArr.put(sid)
            }
            // IDs removed from suggestions are saved in the set's iteration order.
            root.put("removedSongIds", exemptArr)

            // The cache file is overwritten in full on each save.
            file.writeText(root.toString(2))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Load the cached suggested artists, mixes, and removed song IDs.
     */
    fun loadSuggestionsCache(): LoadedSuggestionsCache? {
        val file = File(getStorageDir(), SUGGESTIONS_FILE_NAME)
        // A missing cache file returns null, as a parse failure does.
        if (!file.exists()) return null

        try {
            val root = JSONObject(file.readText())
            // A file without a timestamp gives 0 instead of failing.
            val savedTimestamp = root.optLong("timestampMs", 0L)

            // Artists
            val artists = mutableListOf<Artist>()
            val artistsArr = root.optJSONArray("artists") ?: JSONArray()
            for (i in 0 until artistsArr.length()) {
                val aObj = artistsArr.getJSONObject(i)
                
                val artistSongs = mutableListOf<Song>()
                val sArr = aObj.optJSONArray("songs") ?: JSONArray()
                for (j in 0 until sArr.length()) {
                    val sObj = sArr.getJSONObject(j)
                    val rawMediaUrl = sObj.optString("mediaUrl", "")
                    val fileName = sObj.optString("audioFileName", extractDecodedFileName(rawMediaUrl))
                    val resolvedMedia = resolveRestoredFileUri(rawMediaUrl, fileName)
                    
                    val rawCover = sObj.optString("coverArtUrl", "")
                    // As in the catalog, no coverFileName is saved, so the name computed from the
                    // cover URI is used.
                    val coverFile = sObj.optString("coverFileName", extractDecodedFileName(rawCover))
                    val resolvedCover = resolveRestoredFileUri(rawCover, coverFile)
                    
                    artistSongs.add(
                        Song(
                            id = sObj.optString("id", "song_$j"),
                            title = sObj.optString("title", ""),
                            artist = sObj.optString("artist", ""),
                            album = sObj.optString("album", ""),
                            coverArtUrl = resolvedCover,
                            mediaUrl = resolvedMedia,
                            durationMs = sObj.optLong("durationMs", 180000L),
                            genre = sObj.optString("genre", "Music"),
                            isLiked = sObj.optBoolean("isLiked", false)
                        )
                    )
                }
                val rawArtistImg = aObj.optString("imageUrl", "")
                // Artist images are resolved from the URI alone, with no name hints.
                val resolvedArtistImg = resolveRestoredFileUri(rawArtistImg)

                artists.add(
                    Artist(
                        id = aObj.optString("id", "artist_$i"),
                        name = aObj.optString("name", "Artist"),
                        imageUrl = resolvedArtistImg,
                        songs = artistSongs
                    )
                )
            }

            // Mixes
            val mixes = mutableListOf<Playlist>()
            val mixesArr = root.optJSONArray("mixes") ?: JSONArray()
            for (i in 0 until mixesArr.length()) {
                val mObj = mixesArr.getJSONObject(i)
                
                val mixSongs = mutableListOf<Song>()
                val sArr = mObj.optJSONArray("songs") ?: JSONArray()
                for (j in 0 until sArr.length()) {
                    val sObj = sArr.getJSONObject(j)
                    val rawMediaUrl = sObj.optString("mediaUrl", "")
                    val fileName = sObj.optString("audioFileName", extractDecodedFileName(rawMediaUrl))
                    val resolvedMedia = resolveRestoredFileUri(rawMediaUrl, fileName)
                    
                    val rawCover = sObj.optString("coverArtUrl", "")
                    val coverFile = sObj.optString("coverFileName", extractDecodedFileName(rawCover))
                    val resolvedCover = resolveRestoredFileUri(rawCover, coverFile)
                    
                    mixSongs.add(
                        Song(
                            id = sObj.optString("id", "mix_song_$j"),
                            title = sObj.optString("title", ""),
                            artist = sObj.optString("artist", ""),
                            album = sObj.optString("album", ""),
                            coverArtUrl = resolvedCover,
                            mediaUrl = resolvedMedia,
                            durationMs = sObj.optLong("durationMs", 180000L),
                            genre = sObj.optString("genre", "Music"),
                            isLiked = sObj.optBoolean("isLiked", false)
                        )
                    )
                }
                val rawMixCover = mObj.optString("coverArtUrl", "")
                // Mix covers are likewise resolved without a file name or playlist ID.
                val resolvedMixCover = resolveRestoredFileUri(rawMixCover)

                // songIds is rebuilt from mixSongs in order, so it always matches the loaded song
                // list.
                mixes.add(
                    Playlist(
                        id = mObj.optString("id", "mix_$i"),
                        title = mObj.optString("title", "Mix"),
                        description = mObj.optString("description", ""),
                        coverArtUrl = resolvedMixCover,
                        songIds = mixSongs.map { it.id },
                        songs = mixSongs,
                        creator = mObj.optString("creator", "Brivonor")
                    )
                )
            }

            // Removed song IDs
            val exemptSongIds = mutableSetOf<String>()
            val exemptArr = root.optJSONArray("removedSongIds") ?: JSONArray()
            for (i in 0 until exemptArr.length()) {
                // A set drops any repeated removed IDs in the file.
                exemptSongIds.add(exemptArr.getString(i))
            }

            return LoadedSuggestionsCache(
                timestampMs = savedTimestamp,
                artists = artists,
                mixes = mixes,
                removedSongIds = exemptSongIds
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Any read or parse error discards the whole cache.
            return null
        }
    }

    /**
     * Delete the suggestions cache file.
     */
    fun clearSuggestionsCache() {
        try {
            val file = File(getStorageDir(), SUGGESTIONS_FILE_NAME)
            if (file.exists()) {
                // As in wipeCatalog, a failed delete is ignored and the old cache may load again.
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
