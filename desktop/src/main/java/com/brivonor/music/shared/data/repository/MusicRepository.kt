/*
 * Holds the app's whole music library in memory as a single object: the song catalog, user
 * playlists, featured playlists, artist names and images, per-playlist sort modes and recently
 * used ids, each published as a StateFlow for the UI to observe. On first access it loads the
 * saved catalog through PersistentStorageManager, and every public mutator rebuilds the affected
 * immutable lists, assigns them to the flows and then calls saveToDisk to write a full snapshot.
 * Playlists hold their own Song copies, so edits to a song are repeated over the catalog, the
 * custom playlists and the featured playlists. Liked Songs, Uncategorized and artist playlists are
 * not stored; they are built on demand from the catalog and the artist maps, and artistsFlow
 * recomputes the artist list whenever songs, created artists or either image map changes.
 */
package com.brivonor.music.shared.data.repository

import com.brivonor.music.shared.data.manager.ArtistSuggestionsManager
import com.brivonor.music.shared.data.manager.LocalMusicManager
import com.brivonor.music.shared.data.manager.PersistentStorageManager
import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Category
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.ui.theme.genreAfrobeats
import com.brivonor.music.shared.ui.theme.genreChill
import com.brivonor.music.shared.ui.theme.genreClassical
import com.brivonor.music.shared.ui.theme.genreEDM
import com.brivonor.music.shared.ui.theme.genreFocus
import com.brivonor.music.shared.ui.theme.genreGaming
import com.brivonor.music.shared.ui.theme.genreHipHop
import com.brivonor.music.shared.ui.theme.genreIndie
import com.brivonor.music.shared.ui.theme.genreJazz
import com.brivonor.music.shared.ui.theme.genreKPop
import com.brivonor.music.shared.ui.theme.genrePop
import com.brivonor.music.shared.ui.theme.genreRB
import com.brivonor.music.shared.ui.theme.genreRising
import com.brivonor.music.shared.ui.theme.genreRock
import com.brivonor.music.shared.ui.theme.genreTopArab
import com.brivonor.music.shared.ui.theme.genreTopFrance
import com.brivonor.music.shared.ui.theme.genreTopLebanon
import com.brivonor.music.shared.ui.theme.genreTopLevant
import com.brivonor.music.shared.ui.theme.genreTopSpanish
import com.brivonor.music.shared.ui.theme.genreTopWorld
import com.brivonor.music.shared.ui.theme.genreViral
import com.brivonor.music.shared.ui.theme.genreWorkout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Global Singleton MusicRepository managing all songs, categories, playlists,
 * like/unlike operations, and custom artists with automatic disk persistence.
 */
object MusicRepository {

    /**
     * Starting catalog used until loadFromDisk replaces it; it is empty, so a fresh install or an
     * absent saved catalog begins with no songs.
     */
    private val sampleDefaultSongs = emptyList<Song>()

    private val sampleDefaultPlaylists = emptyList<Playlist>()

    private val _songs = MutableStateFlow<List<Song>>(sampleDefaultSongs)
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    private val _customPlaylists = MutableStateFlow<List<Playlist>>(sampleDefaultPlaylists)
    val customPlaylists: StateFlow<List<Playlist>> = _customPlaylists.asStateFlow()

    /**
     * Featured playlists are edited alongside custom playlists by most mutators, but saveToDisk
     * does not write them and loadFromDisk does not read them, so they last only for the current
     * run.
     */
    private val _featuredPlaylistsState = MutableStateFlow<List<Playlist>>(emptyList())
    val featuredPlaylistsFlow: StateFlow<List<Playlist>> = _featuredPlaylistsState.asStateFlow()

    /**
     * Plain snapshot of the featured list for callers that do not collect flows; it is read at
     * call time and does not update afterwards.
     */
    val featuredPlaylists: List<Playlist>
        get() = _featuredPlaylistsState.value

    /**
     * Maps an artist name to the image the user chose: a web URL, a value
     * PersistentStorageManager.resolveLocalFile can turn into a file, or the marker
     * "ACRONYM_NONE", which getArtists turns into an empty image URL.
     */
    private val _artistImagesState = MutableStateFlow<Map<String, String>>(emptyMap())
    val artistImages: StateFlow<Map<String, String>> = _artistImagesState.asStateFlow()

    /**
     * Cover-art URLs that getArtists derives from an artist's songs and remembers per name. This
     * map is not persisted, so it is rebuilt from the songs after each start and after a replacing
     * restore.
     */
    private val _initialArtistImagesState = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Artist names added by hand; getArtists lists them even when no song credits them, so an
     * artist can exist with zero songs.
     */
    private val _createdArtistsState = MutableStateFlow<Set<String>>(emptySet())
    val createdArtists: StateFlow<Set<String>> = _createdArtistsState.asStateFlow()

    /**
     * Recomputes the full artist list whenever any of the four flows changes; the lambda ignores
     * the emitted values and calls getArtists, which reads the flows' current values itself.
     * Because getArtists may add entries to _initialArtistImagesState, one change can trigger a
     * second pass; that pass finds the stored images and writes nothing new, so the updates
     * settle. Sharing starts eagerly on Dispatchers.Default, so collection begins as soon as this
     * object is initialised.
     */
    val artistsFlow: StateFlow<List<Artist>> = combine(
        _songs, _createdArtistsState, _artistImagesState, _initialArtistImagesState
    ) { _, _, _, _ -> getArtists() }
        .stateIn(
            scope = CoroutineScope(Dispatchers.Default),
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    /**
     * Sort mode per playlist id, including the virtual "liked_songs" id. It is persisted as enum
     * names and reapplied by loadFromDisk at start.
     */
    private val _playlistSortTypesState = MutableStateFlow<Map<String, PlaylistSortType>>(emptyMap())
    val playlistSortTypes: StateFlow<Map<String, PlaylistSortType>> = _playlistSortTypesState.asStateFlow()

    /**
     * Most-recent-first playlist ids, capped at 12 by recordPlaylistPlayed. It starts with
     * "liked_songs", so a new user's recents show Liked Songs; wipeAllData resets it to the same
     * value.
     */
    private val _recentPlaylistIdsState = MutableStateFlow<List<String>>(listOf("liked_songs"))
    val recentPlaylistIds: StateFlow<List<String>> = _recentPlaylistIdsState.asStateFlow()

    private val _recentSongIdsState = MutableStateFlow<List<String>>(emptyList())
    val recentSongIds: StateFlow<List<String>> = _recentSongIdsState.asStateFlow()

    /**
     * Object properties and init blocks run in source order, so this block must stay below every
     * state flow that loadFromDisk writes or saveToDisk reads; moving it above them would touch
     * fields that are not initialised yet. It runs before categories is assigned, so the load path
     * must not read categories.
     */
    init {
        loadFromDisk()
        // Initialize artist suggestions
        ArtistSuggestionsManager.init()
    }

    /**
     * Fixed browse categories, each with an id, a display title, a theme colour and a cover image.
     * The "chart_" ids and the "cat_" ids form two separate groups in the same list; nothing here
     * changes the list at runtime.
     */
    val categories: List<Category> = listOf(
        Category("chart_world", "Top World", genreTopWorld, "https://images.unsplash.com/photo-1451187580459-43490279c0fa?w=400&q=80"),
        Category("chart_france", "Top France", genreTopFrance, "https://images.unsplash.com/photo-1502602898657-3e91760cbb34?w=400&q=80"),
        Category("chart_spanish", "Top Spanish", genreTopSpanish, "https://images.unsplash.com/photo-1543783207-ec64e4d95325?w=400&q=80"),
        Category("chart_arab", "Top Arab", genreTopArab, "https://images.unsplash.com/photo-1512453979798-5ea266f8880c?w=400&q=80"),
        Category("chart_levant", "Top Levant", genreTopLevant, "https://images.unsplash.com/photo-1541872703-74c5e44368f9?w=400&q=80"),
        Category("chart_lebanon", "Top Lebanon", genreTopLebanon, "https://images.unsplash.com/photo-1578575437130-527eed3abbec?w=400&q=80"),
        Category("chart_viral", "Viral Hits", genreViral, "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=400&q=80"),
        Category("chart_rising", "Rising Hits", genreRising, "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=400&q=80"),
        Category("chart_gaming", "Gaming Hits", genreGaming, "https://images.unsplash.com/photo-1542751371-adc38448a05e?w=400&q=80"),
        Category("cat_1", "Pop", genrePop, "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=400&q=80"),
        Category("cat_2", "Hip-Hop", genreHipHop, "https://images.unsplash.com/photo-1508700115892-45ecd05ae2ad?w=400&q=80"),
        Category("cat_3", "Rock", genreRock, "https://images.unsplash.com/photo-1459749411175-04bf5292ceea?w=400&q=80"),
        Category("cat_4", "EDM & Dance", genreEDM, "https://images.unsplash.com/photo-1516450360452-9312f5e86fc7?w=400&q=80"),
        Category("cat_5", "R&B / Soul", genreRB, "https://images.unsplash.com/photo-1511192336575-5a79af67a629?w=400&q=80"),
        Category("cat_6", "Chill", genreChill, "https://images.unsplash.com/photo-1518609878373-06d740f60d8b?w=400&q=80"),
        Category("cat_7", "Indie", genreIndie, "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?w=500&q=80"),
        Category("cat_8", "Workout", genreWorkout, "https://images.unsplash.com/photo-1517838277536-f5f99be501cd?w=400&q=80"),
        Category("cat_9", "Focus", genreFocus, "https://images.unsplash.com/photo-1614613535308-eb5fbd3d2c17?w=400&q=80"),
        Category("cat_10", "Jazz", genreJazz, "https://images.unsplash.com/photo-1525994886773-080587e161c2?w=400&q=80"),
        Category("cat_11", "K-Pop", genreKPop, "https://images.unsplash.com/photo-1501386761578-eac5c94b800a?w=400&q=80"),
        Category("cat_12", "Classical", genreClassical, "https://images.unsplash.com/photo-1507838153414-b4b713384a76?w=400&q=80"),
        Category("cat_13", "Afrobeats", genreAfrobeats, "https://images.unsplash.com/photo-1493225457124-a3eb161ffa5f?w=400&q=80")
    )

    // ---------- PERSISTENCE HELPERS ----------

    private fun loadFromDisk() {
        // Returns null when there is nothing to restore; then every flow keeps its declared
        // default and nothing is written back.
        val restored = PersistentStorageManager.loadCatalog()
        if (restored != null) {
            // Always remove legacy mock songs (ids "1","2","3","4") and mock playlists from any saved state
            val cleanSongs = restored.songs.filter { it.id != "1" && it.id != "2" && it.id != "3" && it.id != "4" }
            val cleanPlaylists = restored.playlists.filter { it.id != "pl_1" && it.id != "pl_2" }
            
            _songs.value = cleanSongs
            _customPlaylists.value = cleanPlaylists
            _createdArtistsState.value = restored.createdArtists
            _artistImagesState.value = restored.artistImages
            
            _recentPlaylistIdsState.value = restored.recentPlaylistIds.filter { it != "pl_1" && it != "pl_2" }
            _recentSongIdsState.value = restored.recentSongIds.filter { it != "1" && it != "2" && it != "3" && it != "4" }
            
            // Re-parse and re-apply local saved sort types and song order on startup!
            val restoredSorts = restored.playlistSortTypes.mapNotNull { (id, type) ->
                try {
                    // valueOf throws for any name that is not a current enum constant, so a saved
                    // sort type whose name no longer exists is dropped by mapNotNull instead of
                    // failing the whole load.
                    id to PlaylistSortType.valueOf(type)
                } catch (e: Exception) {
                    null
                }
            }.toMap()
            // The sort types are applied only after the songs and playlists above are in place,
            // because sortPlaylistInternal reads _songs and _customPlaylists. MANUAL rebuilds a
            // playlist's songs from its saved songIds order; the other modes resort the songs and
            // rewrite songIds to match.
            _playlistSortTypesState.value = restoredSorts

            // Reorder all playlists on startup to match their saved modes/orders
            restoredSorts.forEach { (playlistId, sortType) ->
                sortPlaylistInternal(playlistId, sortType)
            }
        }
    }

    /**
     * Writes the full current state in one call, not just the part that changed, and converts each
     * sort type to its enum name so loadFromDisk can parse it back. The derived initial artist
     * images and the featured playlists are not part of the snapshot.
     */
    private fun saveToDisk() {
        PersistentStorageManager.saveCatalog(
            _songs.value,
            _customPlaylists.value,
            _createdArtistsState.value,
            _artistImagesState.value,
            _playlistSortTypesState.value.mapValues { it.value.name },
            _recentPlaylistIdsState.value,
            _recentSongIdsState.value
        )
    }

    /**
     * Checks if a song ID is a transient trial song (any song under the
     * trial_, temp_preview_ or online_ prefixes).
     */
    fun isTrialSongId(songId: String): Boolean {
        // Prefix tests ignore case, so "Trial_42" and "ONLINE_x" both count as trial ids, while an
        // id that only contains "trial_" further in does not.
        return songId.startsWith("trial_", ignoreCase = true) ||
               songId.startsWith("temp_preview_", ignoreCase = true) ||
               songId.startsWith("online_", ignoreCase = true)
    }

    /**
     * Checks if an actual Song instance is a transient trial song.
     */
    fun isTrialSong(song: Song): Boolean {
        // Any one of four tests marks a song as trial: a trial id prefix, a media URL containing
        // either host text, or a duration from 1 to 30000 ms inclusive. For example, a 30000 ms
        // song is trial and a 30001 ms song is not, and a duration of 0 never matches the range,
        // so songs with unknown length are kept.
        return isTrialSongId(song.id) ||
               song.mediaUrl.contains("apple.com", ignoreCase = true) ||
               song.mediaUrl.contains("itunes", ignoreCase = true) ||
               song.durationMs in 1..30000
    }

    // ---------- USAGE TRACKER & SORTING ----------

    fun recordPlaylistPlayed(playlistId: String) {
        // Moves the id to the front without duplicates and keeps the 12 newest. For example, [a,
        // b, c] after recording b becomes [b, a, c]; a 13th distinct id pushes the oldest out.
        // Blank ids are ignored and nothing is saved for them.
        if (playlistId.isBlank()) return
        val list = _recentPlaylistIdsState.value.filter { it != playlistId }.toMutableList()
        list.add(0, playlistId)
        _recentPlaylistIdsState.value = list.take(12)
        saveToDisk()
    }

    /**
     * Same move-to-front scheme as recordPlaylistPlayed, but the song history keeps up to 20 ids.
     */
    fun recordSongListened(songId: String) {
        if (songId.isBlank()) return
        val list = _recentSongIdsState.value.filter { it != songId }.toMutableList()
        list.add(0, songId)
        _recentSongIdsState.value = list.take(20)
        saveToDisk()
    }

    /**
     * MANUAL means the order stored in a playlist's songIds is the source of truth; the other four
     * modes sort by title or by the raw artist string.
     */
    enum class PlaylistSortType {
        TITLE_ASC, TITLE_DESC,
        ARTIST_ASC, ARTIST_DESC,
        MANUAL
    }

    /**
     * Returns null when no sort mode was ever recorded for the playlist, which callers can read as
     * its default order.
     */
    fun getPlaylistSortType(playlistId: String): PlaylistSortType? {
        return _playlistSortTypesState.value[playlistId]
    }

    // ---------- ARTIST MANAGEMENT ----------

    fun createArtist(artistName: String) {
        // Names are trimmed before they enter the set, so " Ann " and "Ann" are one entry; the set
        // comparison is case-sensitive, so "ann" would be a separate entry.
        if (artistName.isBlank()) return
        val newSet = _createdArtistsState.value + artistName.trim()
        _createdArtistsState.value = newSet
        saveToDisk()
    }

    /**
     * Registers the name, sets its image and credits it on the given songs, each step saving on
     * its own. Unknown song ids are skipped because getSongById returns null for them.
     */
    fun createCustomArtist(name: String, imageUrl: String, songIds: Set<String> = emptySet()) {
        val artistName = name.trim()
        if (artistName.isBlank()) return
        createArtist(artistName)
        // The guard matters because updateArtistDetails stores "ACRONYM_NONE" for a blank image,
        // which would mark the new artist as having no image at all instead of letting one be
        // derived from its songs.
        if (imageUrl.isNotBlank()) {
            updateArtistDetails(artistName, artistName, imageUrl)
        }
        songIds.forEach { songId ->
            getSongById(songId)?.let { song ->
                val existingArtists = song.artist
                    .split(",", "&")
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                // The check is an exact, case-sensitive match against the split names; when it
                // fails, the song's credits are rewritten joined with ", ", so "Ann & Bo" plus
                // "Cy" becomes "Ann, Bo, Cy".
                if (!existingArtists.contains(artistName)) {
                    updateSongArtists(songId, existingArtists + artistName)
                }
            }
        }
    }

    /**
     * Removal from the created set and both image maps uses the exact name, while removal from
     * song credits below ignores case. Playlist copies of the songs are not edited here.
     */
    fun deleteArtist(artistName: String) {
        val newCreated = _createdArtistsState.value - artistName
        _createdArtistsState.value = newCreated

        val newImages = _artistImagesState.value - artistName
        _artistImagesState.value = newImages

        val newInitialImages = _initialArtistImagesState.value - artistName
        _initialArtistImagesState.value = newInitialImages

        // Remove the artist name from any matching songs
        _songs.value = _songs.value.map { song ->
            val artistsList = song.artist.split(",", "&").map { it.trim() }
                .filter { it.isNotBlank() && !it.equals(artistName, ignoreCase = true) }
            // Every song is rewritten, including ones that never credited this artist, so "&"
            // separators become ", " everywhere. For example, deleting "bo" turns "Ann & Bo" into
            // "Ann" and a song credited only to "Bo" into "Unknown Artist".
            song.copy(artist = artistsList.joinToString(", ").ifEmpty { "Unknown Artist" })
        }
        saveToDisk()
    }

    /**
     * Builds the artist list from three sources: names split out of each catalog song's artist
     * string on "," and "&", the created-artist set, and the keys of both image maps. Artists from
     * the last two sources may have no songs. Each artist gets an image from its custom entry when
     * that resolves, otherwise from a cover derived from its songs, and an id made safe by
     * replacing characters.
     */
    fun getArtists(): List<Artist> {
        // Build dictionary grouping songs by artist name
        val artistToSongs = mutableMapOf<String, MutableList<Song>>()
        _songs.value.forEach { song ->
            val artistsList = song.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() }
            artistsList.forEach { name ->
                artistToSongs.getOrPut(name) { mutableListOf() }.add(song)
            }
        }

        // Merge created artists
        _createdArtistsState.value.forEach { name ->
            if (!artistToSongs.containsKey(name)) {
                artistToSongs[name] = mutableListOf()
            }
        }

        // Merge artists known only by custom or initial images, so artists without tracks remain visible
        val currentImages = _artistImagesState.value
        val initialImages = _initialArtistImagesState.value
        // Set union of both key sets, so a name present in both maps is added only once.
        val combinedImageKeys = currentImages.keys + initialImages.keys
        combinedImageKeys.forEach { key ->
            if (key.isNotBlank() && !artistToSongs.containsKey(key)) {
                artistToSongs[key] = mutableListOf()
            }
        }

        // The map keeps its insertion order, so the result lists song artists in catalog order
        // first, then created artists, then names known only from images.
        return artistToSongs.map { (artistName, artistSongs) ->
            val uniqueArtistSongs = artistSongs.distinctBy { it.id }
            // Derive an initial image from the artist's songs once and remember it
            val savedInitial = initialImages[artistName]
            // A stored initial image wins; otherwise the cover of the last song in the list is
            // tried first and then the first song, skipping blank covers and the "local_folder"
            // marker. An artist with no songs and nothing stored gets an empty string.
            val initialImg = if (savedInitial == null && uniqueArtistSongs.isNotEmpty()) {
                val rawUrl = uniqueArtistSongs.lastOrNull()?.coverArtUrl?.takeIf { it.isNotBlank() && it != "local_folder" }
                    ?: uniqueArtistSongs.firstOrNull()?.coverArtUrl?.takeIf { it.isNotBlank() && it != "local_folder" }
                    ?: ""
                
                if (rawUrl.isNotBlank()) {
                    // This write runs while the list is being built, so it emits a new value to
                    // _initialArtistImagesState and artistsFlow computes the list once more; from
                    // then on the artist takes the savedInitial branch and the image stays fixed
                    // even if its songs change.
                    _initialArtistImagesState.value += (artistName to rawUrl)
                }
                rawUrl
            } else {
                savedInitial ?: ""
            }
            val customImgStr = currentImages[artistName]
            
            // Web URLs are used directly; other values are resolved to existing local files
            var resolvedCustomImg: String? = null
            // The "ACRONYM_NONE" and "local_folder" markers are not treated as images here;
            // "ACRONYM_NONE" is handled when the final URL is chosen below.
            if (!customImgStr.isNullOrBlank() && customImgStr != "ACRONYM_NONE" && customImgStr != "local_folder") {
                val isWebUrl = customImgStr.startsWith("http://", ignoreCase = true) ||
                    customImgStr.startsWith("https://", ignoreCase = true)
                if (isWebUrl) {
                    resolvedCustomImg = customImgStr
                } else {
                    // A non-web value only counts if it resolves to a file that exists now;
                    // otherwise resolvedCustomImg stays null and the derived initial image is used
                    // instead.
                    val resolvedFile = PersistentStorageManager.resolveLocalFile(customImgStr)
                    if (resolvedFile != null && resolvedFile.exists()) {
                        resolvedCustomImg = resolvedFile.toURI().toString()
                    }
                }
            }
            
            // "ACRONYM_NONE" means no image; otherwise prefer the custom image over the initial one
            val finalImageUrl = if (customImgStr == "ACRONYM_NONE") "" else (resolvedCustomImg ?: initialImg)

            // The id keeps letters, digits, "_" and "-" and replaces every other character with
            // "_", so "AC/DC" becomes "artist_AC_DC" and "Ann Lee" becomes "artist_Ann_Lee".
            // getPlaylistById matches "artist_" ids against this same value.
            Artist(
                id = "artist_${artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")}",
                name = artistName,
                imageUrl = finalImageUrl,
                songs = uniqueArtistSongs
            )
        }
    }

    /**
     * Renames an artist across all state and then sets or clears its image. A blank new name keeps
     * the old one, so the call can be used to change only the image.
     */
    fun updateArtistDetails(oldName: String, newName: String, newImageUrl: String) {
        val trimmedNewName = newName.trim()
        val finalName = if (trimmedNewName.isBlank()) oldName else trimmedNewName

        // The rename step runs only when the trimmed new name differs from the old one by exact
        // comparison, so a case-only change such as "bo" to "Bo" still runs it.
        if (trimmedNewName.isNotBlank() && oldName != trimmedNewName) {
            // Update the images map
            val currentImages = _artistImagesState.value.toMutableMap()
            currentImages.remove(oldName)
            _artistImagesState.value = currentImages

            val currentInitialImages = _initialArtistImagesState.value.toMutableMap()
            currentInitialImages.remove(oldName)
            _initialArtistImagesState.value = currentInitialImages

            // Replace the old name with the new one in created artists
            val currentCreated = _createdArtistsState.value.toMutableSet()
            // The new name is added to the created set even when the old name was not a created
            // artist, which keeps the renamed artist listed even when no song matches the pattern.
            currentCreated.remove(oldName)
            currentCreated.add(finalName)
            _createdArtistsState.value = currentCreated

            // Update all songs that have this artist name
            val oldNamePattern = Regex("(^\\s*|[,&]\\s*)" + Regex.escape(oldName) + "(?=\\s*([,&]|$))", RegexOption.IGNORE_CASE)
            // The contains test only skips songs cheaply; the regex then rewrites whole names
            // only. Group 1 keeps the start of the string or the separator with its spaces, and
            // the lookahead requires a separator or the end after the name.
            val updatedSongs = _songs.value.map { song ->
                if (song.artist.contains(oldName, ignoreCase = true)) {
                    // Only a whole name between "," and "&" is replaced, ignoring case. For
                    // example, renaming "Bo" to "Bob" turns "Ann & Bo" into "Ann & Bob", and
                    // leaves "Bono" as it is.
                    val updatedArtistString = song.artist.replace(oldNamePattern) { it.groupValues[1] + finalName }
                    song.copy(artist = updatedArtistString)
                } else song
            }
            _songs.value = updatedSongs

            // Playlists keep their own Song copies, so the same rewrite is applied to custom and
            // featured playlists; otherwise they would still show the old name.
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                pl.copy(
                    songs = pl.songs.map { song ->
                        if (song.artist.contains(oldName, ignoreCase = true)) {
                            val updatedArtistString = song.artist.replace(oldNamePattern) { it.groupValues[1] + finalName }
                            song.copy(artist = updatedArtistString)
                        } else song
                    }
                )
            }

            _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
                pl.copy(
                    songs = pl.songs.map { song ->
                        if (song.artist.contains(oldName, ignoreCase = true)) {
                            val updatedArtistString = song.artist.replace(oldNamePattern) { it.groupValues[1] + finalName }
                            song.copy(artist = updatedArtistString)
                        } else song
                    }
                )
            }
        }

        // Passing a blank URL or "ACRONYM_NONE" stores "ACRONYM_NONE" under the final name, which
        // getArtists shows as no image, so this method can never reset an artist back to the image
        // derived from its songs.
        if (newImageUrl != "ACRONYM_NONE" && newImageUrl.isNotBlank()) {
            val currentImages = _artistImagesState.value.toMutableMap()
            currentImages[finalName] = newImageUrl
            _artistImagesState.value = currentImages
        } else {
            val currentImages = _artistImagesState.value.toMutableMap()
            currentImages[finalName] = "ACRONYM_NONE"
            _artistImagesState.value = currentImages
        }
        saveToDisk()
    }

    /**
     * Blank names are dropped and exact duplicates removed before joining with ", "; if nothing
     * remains the call returns without changing or saving anything, so a song can never be left
     * with an empty artist string here.
     */
    fun updateSongArtists(songId: String, newArtistNames: List<String>) {
        val cleanArtistNames = newArtistNames.filter { it.isNotBlank() }.distinct()
        val joinedStr = cleanArtistNames.joinToString(", ")
        if (joinedStr.isBlank()) return

        val updatedSongs = _songs.value.map { s ->
            if (s.id == songId) s.copy(artist = joinedStr) else s
        }
        _songs.value = updatedSongs

        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == songId) s.copy(artist = joinedStr) else s
                }
            )
        }

        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == songId) s.copy(artist = joinedStr) else s
                }
            )
        }
        saveToDisk()
    }

    /**
     * A blank title aborts the whole update; a blank cover URL keeps each copy's current cover
     * while the title still changes.
     */
    fun updateSongDetails(songId: String, newTitle: String, newCoverArtUrl: String) {
        val cleanTitle = newTitle.trim()
        if (cleanTitle.isBlank()) return

        // Find old song to check if we update image
        val targetSong = _songs.value.find { it.id == songId }
        // The old cover is read from the catalog before the update; a song found only in playlists
        // yields an empty string, which skips the initial-image sync below.
        val oldCoverArtUrl = targetSong?.coverArtUrl ?: ""

        val updatedSongs = _songs.value.map { s ->
            if (s.id == songId) {
                s.copy(
                    title = cleanTitle,
                    coverArtUrl = if (newCoverArtUrl.isNotBlank()) newCoverArtUrl else s.coverArtUrl
                )
            } else s
        }
        _songs.value = updatedSongs

        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == songId) {
                        s.copy(
                            title = cleanTitle,
                            coverArtUrl = if (newCoverArtUrl.isNotBlank()) newCoverArtUrl else s.coverArtUrl
                        )
                    } else s
                }
            )
        }

        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == songId) {
                        s.copy(
                            title = cleanTitle,
                            coverArtUrl = if (newCoverArtUrl.isNotBlank()) newCoverArtUrl else s.coverArtUrl
                        )
                    } else s
                }
            )
        }

        // If the image was updated and matches some artist's initial image in the map, 
        // update that initial image as well so the artist picture is instantly synced
        if (oldCoverArtUrl.isNotBlank() && newCoverArtUrl.isNotBlank() && oldCoverArtUrl != newCoverArtUrl) {
            // Every derived artist image equal to the old cover is pointed at the new one, so all
            // artists whose picture came from this song follow the change, not only the song's own
            // artists.
            val updatedInitialImages = _initialArtistImagesState.value.mapValues { (_, v) ->
                if (v == oldCoverArtUrl) newCoverArtUrl else v
            }
            _initialArtistImagesState.value = updatedInitialImages
        }
        
        saveToDisk()
    }

    /**
     * Deduplicates only against ids already in the catalog, not within newSongs itself; if the
     * filtered list is empty nothing is written or saved.
     */
    fun addImportedSongs(newSongs: List<Song>) {
        if (newSongs.isEmpty()) return
        val existingIds = _songs.value.map { it.id }.toSet()
        val filteredNew = newSongs.filter { it.id !in existingIds }
        if (filteredNew.isNotEmpty()) {
            // Imported songs go in front of the existing catalog, keeping their given order.
            _songs.value = filteredNew + _songs.value
            saveToDisk()
        }
    }

    /**
     * Copies the audio files at [uris] (paths or file: URIs) into the local music folder, imports
     * them into the catalog with their tags and creates a playlist named [title] holding them. A
     * file that cannot be found is skipped.
     */
    fun createPlaylistWithTracks(title: String, uris: List<String>): Playlist {
        // Resolution and import run per URI; mapNotNull drops any URI that does not resolve to a
        // file or whose import returns null.
        val importedSongs = uris.mapNotNull { uri ->
            PersistentStorageManager.resolveLocalFile(uri)?.let { file ->
                LocalMusicManager.importAudioFile(file)
            }
        }
        addImportedSongs(importedSongs)
        val playlist = createPlaylist(title)
        // setPlaylistSongs looks each id up again with getSongById, so a song whose id was already
        // in the catalog ends up as the catalog copy; it also marks the new playlist MANUAL. The
        // playlist is read back afterwards because the object created above still has no songs.
        setPlaylistSongs(playlist.id, importedSongs.map { it.id })
        return getPlaylistById(playlist.id) ?: playlist
    }

    // ---------- PLAYLIST MANAGEMENT ----------

    fun isSongInAnyCustomPlaylist(songId: String): Boolean {
        // Only custom playlists are checked; featured playlists and liked status do not count.
        return _customPlaylists.value.any { pl -> pl.songs.any { it.id == songId } }
    }

    /**
     * Ids that getSongById cannot resolve are dropped, so songIds and songs always end up the same
     * length and order. Only custom playlists are changed, and the sort mode becomes MANUAL even
     * when no playlist has this id.
     */
    fun setPlaylistSongs(playlistId: String, songIds: List<String>) {
        val chosenSongs = songIds.mapNotNull { id -> getSongById(id) }
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songIds = chosenSongs.map { it.id },
                    songs = chosenSongs
                )
            } else pl
        }
        // Update sort mode to MANUAL for that playlist
        _playlistSortTypesState.value = _playlistSortTypesState.value + (playlistId to PlaylistSortType.MANUAL)
        saveToDisk()
    }

    /**
     * Reorders one playlist in memory without saving; callers save afterwards. For MANUAL, the
     * songs are put back in the saved songIds order, and ids without a matching song in the
     * playlist are skipped.
     */
    private fun sortPlaylistInternal(playlistId: String, type: PlaylistSortType) {
        if (type == PlaylistSortType.MANUAL) {
            // Restore exact song list based on the saved songIds array
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                if (pl.id == playlistId) {
                    val songMap = pl.songs.associateBy { it.id }
                    val orderedSongs = pl.songIds.mapNotNull { id -> songMap[id] }
                    pl.copy(songs = orderedSongs)
                } else pl
            }
            return
        }

        // sortedBy is stable and compares strings by character code, so equal keys keep their
        // current order and uppercase sorts before lowercase; for example, "Zed" comes before
        // "apple" under TITLE_ASC.
        fun getSorted(songs: List<Song>): List<Song> {
            return when (type) {
                PlaylistSortType.TITLE_ASC -> songs.sortedBy { it.title }
                PlaylistSortType.TITLE_DESC -> songs.sortedByDescending { it.title }
                PlaylistSortType.ARTIST_ASC -> songs.sortedBy { it.artist }
                PlaylistSortType.ARTIST_DESC -> songs.sortedByDescending { it.artist }
                else -> songs
            }
        }

        // Liked Songs has no stored list of its own, so sorting it reorders the catalog: the
        // sorted liked songs move to the front and all other songs keep their relative order after
        // them.
        if (playlistId == "liked_songs") {
            val sortedLiked = getSorted(getLikedSongs())
            val likedIds = sortedLiked.map { it.id }.toSet()
            val otherSongs = _songs.value.filter { it.id !in likedIds }
            _songs.value = sortedLiked + otherSongs
        } else {
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                if (pl.id == playlistId) {
                    val sortedPlSongs = getSorted(pl.songs)
                    pl.copy(songIds = sortedPlSongs.map { it.id }, songs = sortedPlSongs)
                } else pl
            }
            _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
                if (pl.id == playlistId) {
                    val sortedPlSongs = getSorted(pl.songs)
                    pl.copy(songIds = sortedPlSongs.map { it.id }, songs = sortedPlSongs)
                } else pl
            }
        }
    }

    /**
     * The mode is recorded before sorting and then saved, so loadFromDisk can reapply it at the
     * next start.
     */
    fun sortPlaylist(playlistId: String, sortType: PlaylistSortType) {
        _playlistSortTypesState.value = _playlistSortTypesState.value + (playlistId to sortType)
        sortPlaylistInternal(playlistId, sortType)
        saveToDisk()
    }

    /**
     * Swaps two positions and saves; indices out of range leave the list unchanged but still save.
     * For Liked Songs the swapped liked songs are moved to the front of the catalog, and that
     * playlist's sort mode is left as it was.
     */
    fun swapPlaylistSongs(playlistId: String, fromIndex: Int, toIndex: Int) {
        if (playlistId == "liked_songs") {
            val likedSongs = getLikedSongs().toMutableList()
            // Both indices are positions in the liked-only list, not in the full catalog.
            if (fromIndex in likedSongs.indices && toIndex in likedSongs.indices) {
                val tmp = likedSongs[fromIndex]
                likedSongs[fromIndex] = likedSongs[toIndex]
                likedSongs[toIndex] = tmp

                val likedIds = likedSongs.map { it.id }.toSet()
                val otherSongs = _songs.value.filter { it.id !in likedIds }
                _songs.value = likedSongs + otherSongs
            }
        } else {
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                if (pl.id == playlistId) {
                    if (fromIndex in pl.songs.indices && toIndex in pl.songs.indices) {
                        val listSongs = pl.songs.toMutableList()
                        val tmp = listSongs[fromIndex]
                        listSongs[fromIndex] = listSongs[toIndex]
                        listSongs[toIndex] = tmp
                        pl.copy(songIds = listSongs.map { it.id }, songs = listSongs)
                    } else pl
                } else pl
            }

            _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
                if (pl.id == playlistId) {
                    if (fromIndex in pl.songs.indices && toIndex in pl.songs.indices) {
                        val listSongs = pl.songs.toMutableList()
                        val tmp = listSongs[fromIndex]
                        listSongs[fromIndex] = listSongs[toIndex]
                        listSongs[toIndex] = tmp
                        pl.copy(songIds = listSongs.map { it.id }, songs = listSongs)
                    } else pl
                } else pl
            }
            // After a manual swap in a custom or featured playlist, the mode becomes MANUAL so the
            // new order is kept at the next start instead of being resorted.
            _playlistSortTypesState.value = _playlistSortTypesState.value + (playlistId to PlaylistSortType.MANUAL)
        }
        saveToDisk()
    }

    /**
     * The id is built from the current time in milliseconds. A blank description gets the default
     * text, and the creator is always "You".
     */
    fun createPlaylist(title: String, description: String = ""): Playlist {
        val id = "custom_pl_${System.currentTimeMillis()}"
        val plDesc = if (description.isBlank()) "Custom playlist created by you." else description
        val newPl = Playlist(
            id = id,
            title = title,
            description = plDesc,
            coverArtUrl = "",
            songIds = emptyList(),
            songs = emptyList(),
            creator = "You"
        )
        _customPlaylists.value = _customPlaylists.value + newPl
        saveToDisk()
        return newPl
    }

    /**
     * Only the playlist itself is removed; any sort-mode entry or recent-playlist id for it stays
     * in state.
     */
    fun deletePlaylist(playlistId: String) {
        _customPlaylists.value = _customPlaylists.value.filter { it.id != playlistId }
        saveToDisk()
    }

    /**
     * Adds the song only when the playlist does not already hold that id; an unknown playlist id
     * changes nothing but still saves.
     */
    fun addSongToPlaylist(playlistId: String, song: Song) {
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId && pl.songs.none { it.id == song.id }) {
                pl.copy(
                    songIds = (pl.songIds + song.id).distinct(),
                    songs = pl.songs + song
                )
            } else pl
        }
        saveToDisk()
    }

    /**
     * Treats playlistIds as the full set of custom playlists that should contain the song: it is
     * added to each listed playlist and removed from every other one, so passing an empty set
     * removes it from all custom playlists.
     */
    fun addSongToMultiplePlaylists(playlistIds: Set<String>, song: Song) {
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id in playlistIds) {
                // Song is selected: add song if not already present
                if (pl.songs.none { it.id == song.id }) {
                    pl.copy(
                        songIds = (pl.songIds + song.id).distinct(),
                        songs = pl.songs + song
                    )
                } else pl
            } else {
                // Song is deselected: remove song if present in this playlist
                if (pl.songs.any { it.id == song.id }) {
                    pl.copy(
                        songIds = pl.songIds.filter { it != song.id },
                        songs = pl.songs.filter { it.id != song.id }
                    )
                } else pl
            }
        }
        saveToDisk()
    }

    /**
     * Removes the song from the catalog and from every custom and featured playlist. Recent-song
     * ids are left as they are.
     */
    fun deleteSongCompletely(songId: String) {
        // Find song BEFORE removal to check if its cover image matches any initial artist images
        val songToDelete = _songs.value.find { it.id == songId }

        // Remove from global song catalog
        _songs.value = _songs.value.filter { it.id != songId }

        // Remove from custom playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songIds = pl.songIds.filter { it != songId },
                songs = pl.songs.filter { it.id != songId }
            )
        }

        // Remove from featured playlists
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            pl.copy(
                songIds = pl.songIds.filter { it != songId },
                songs = pl.songs.filter { it.id != songId }
            )
        }

        // Clean up orphaned initial images from any deleted custom cover art
        if (songToDelete != null && !songToDelete.coverArtUrl.isNullOrBlank()) {
            // Any derived artist image that used this song's cover is dropped, so getArtists
            // derives a new one from the artist's remaining songs on its next pass.
            val imgUrl = songToDelete.coverArtUrl
            val cleansedInitials = _initialArtistImagesState.value.filterValues { it != imgUrl }
            _initialArtistImagesState.value = cleansedInitials
        }

        saveToDisk()
    }

    /**
     * Sort modes are not cleared. The order matters: the persisted catalog is wiped first and then
     * the emptied state is saved again.
     */
    fun wipeAllData(context: Any? = null) {
        // Clear in-memory lists to match a brand new download state (empty)
        _songs.value = emptyList()
        _customPlaylists.value = emptyList()
        _createdArtistsState.value = emptySet()
        _artistImagesState.value = emptyMap()
        _initialArtistImagesState.value = emptyMap()
        _recentPlaylistIdsState.value = listOf("liked_songs") // reset default recently played to system liked songs
        _recentSongIdsState.value = emptyList()
        
        // Wipe the persisted catalog
        PersistentStorageManager.wipeCatalog()
        
        // Save state to disk (ensures it is saved locally)
        saveToDisk()
    }

    /**
     * Restores playlists, songs, and all metadata cleanly (checking for duplicates).
     * Also updates recently played playlists/songs order in-memory!
     */
    fun restoreFullCatalog(
        context: Any? = null,
        restoredSongs: List<Song>,
        restoredPlaylists: List<Playlist>,
        restoredCreatedArtists: Set<String> = emptySet(),
        restoredArtistImages: Map<String, String> = emptyMap(),
        restoredPlaylistSortTypes: Map<String, String> = emptyMap(),
        restoredRecentPlaylistIds: List<String> = emptyList(),
        restoredRecentSongIds: List<String> = emptyList(),
        replaceExisting: Boolean = true
    ) {
        // Maps each restored song id to the id it ends up with in the catalog
        val idAliasMap = mutableMapOf<String, String>()
        // Filter out trial songs
        val filteredRestoredSongs = restoredSongs.filterNot { isTrialSong(it) }
        // In replace mode the restored songs become the whole catalog, keeping the first song for
        // each id. In merge mode they are matched against the existing catalog, and idAliasMap
        // records which catalog id each restored id ends up with, so the playlists below can point
        // at the right song.
        val mergedSongs = if (replaceExisting) {
            val uniqueSongs = mutableListOf<Song>()
            val seenIds = mutableSetOf<String>()
            filteredRestoredSongs.forEach { song ->
                if (seenIds.add(song.id)) {
                    uniqueSongs.add(song)
                    idAliasMap[song.id] = song.id
                }
            }
            uniqueSongs
        } else {
            // Append merge scenario preserving IDs where possible
            val existingSongsMap = _songs.value.associateBy { it.id }.toMutableMap()
            // A signature is the trimmed, lowercased title and artist joined by "_", so restored "
            // Song A " by "ANN" matches an existing "song a" by "Ann" even when their ids differ.
            val existingBySignature = _songs.value.associateBy {
                "${it.title.trim().lowercase()}_${it.artist.trim().lowercase()}"
            }.toMutableMap()
            val merged = _songs.value.toMutableList()
            filteredRestoredSongs.forEach { restored ->
                val signature = "${restored.title.trim().lowercase()}_${restored.artist.trim().lowercase()}"
                val bySignature = existingBySignature[signature]
                val byId = existingSongsMap[restored.id]
                // An id match is preferred over a signature match; the alias maps the restored id
                // to the existing id, so the catalog keeps its own id.
                val existing = byId ?: bySignature
                if (existing != null) {
                    idAliasMap[restored.id] = existing.id
                    val idx = merged.indexOfFirst { it.id == existing.id }
                    // Non-blank restored fields and a positive duration override the existing
                    // values, while the like flag always comes from the restored song.
                    if (idx != -1) {
                        // Keep the existing id and fill blank restored fields from the existing song
                        val updated = existing.copy(
                            title = restored.title.ifBlank { existing.title },
                            artist = restored.artist.ifBlank { existing.artist },
                            album = restored.album.ifBlank { existing.album },
                            coverArtUrl = restored.coverArtUrl?.takeIf { it.isNotBlank() } ?: existing.coverArtUrl,
                            mediaUrl = restored.mediaUrl.takeIf { it.isNotBlank() } ?: existing.mediaUrl,
                            durationMs = if (restored.durationMs > 0) restored.durationMs else existing.durationMs,
                            genre = restored.genre.ifBlank { existing.genre },
                            isLiked = restored.isLiked
                        )
                        // The lookup maps are updated too, so a later restored song with the same
                        // id matches the merged copy.
                        merged[idx] = updated
                        existingSongsMap[existing.id] = updated
                    }
                } else {
                    // New songs keep their own id and go to the end of the catalog, and are
                    // entered into both maps so later duplicates within the restored list merge
                    // into them.
                    idAliasMap[restored.id] = restored.id
                    merged.add(restored)
                    existingSongsMap[restored.id] = restored
                    existingBySignature[signature] = restored
                }
            }
            merged
        }
        _songs.value = mergedSongs

        // Built from the merged catalog; if two songs share a signature, the later one is kept.
        val songsById = mergedSongs.associateBy { it.id }
        val songsBySignature = mergedSongs.associateBy {
            "${it.title.trim().lowercase()}_${it.artist.trim().lowercase()}"
        }

        // Replace mode starts from an empty map, so every existing custom playlist is dropped and
        // only the restored playlists remain.
        val existingPlaylists = if (replaceExisting) {
            mutableMapOf<String, Playlist>()
        } else {
            _customPlaylists.value.associateBy { it.id }.toMutableMap()
        }
        
        // Merge restored playlists avoiding duplicates and linking to active song elements
        val mergedPlaylistsMap = existingPlaylists
        // Title matching uses the playlists present before the restore; it is only consulted in
        // merge mode.
        val existingByTitle = _customPlaylists.value.associateBy { it.title.trim().lowercase() }

        // Filter out playlists containing ANY transient trial songs or IDs
        val filteredRestoredPlaylists = restoredPlaylists.filterNot { pl ->
            pl.songs.any { isTrialSong(it) } || pl.songIds.any { isTrialSongId(it) }
        }

        filteredRestoredPlaylists.forEach { restoredPl ->
            val titleKey = restoredPl.title.trim().lowercase()
            val existingById = mergedPlaylistsMap[restoredPl.id]
            // In merge mode a restored playlist with the same trimmed, lowercase title reuses the
            // existing playlist's id, so "Road Trip" overwrites "road trip" instead of adding a
            // second copy.
            val existingByName = if (replaceExisting) null else existingByTitle[titleKey]

            // Resolve songs by their (aliased) ids; otherwise match the playlist's own songs by id or title/artist
            val matchedSongsById = restoredPl.songIds.mapNotNull { rawId ->
                songsById[idAliasMap[rawId] ?: rawId] ?: songsById[rawId]
            }
            // Only when no saved id resolves does matching fall back to the embedded Song objects,
            // first by aliased id and then by signature.
            val matchedFromFullList = if (matchedSongsById.isEmpty()) {
                restoredPl.songs.mapNotNull { song -> 
                    songsById[idAliasMap[song.id] ?: song.id] ?: songsBySignature["${song.title.trim().lowercase()}_${song.artist.trim().lowercase()}"]
                }
            } else matchedSongsById
            val mappedSongs = matchedFromFullList.distinctBy { it.id }
            // When no song matched, the ids that still resolve are kept, which in practice yields
            // an empty list as well since they were already checked against the same map.
            val mappedSongIds = if (mappedSongs.isNotEmpty()) {
                mappedSongs.map { it.id }.distinct()
            } else restoredPl.songIds.map { idAliasMap[it] ?: it }.filter { songsById.containsKey(it) }.distinct()

            // Id matches win over title matches; either way the restored playlist replaces the
            // existing entry's content completely rather than merging songs.
            val finalPlaylistId = if (existingById != null) {
                existingById.id
            } else if (existingByName != null) {
                existingByName.id
            } else {
                restoredPl.id
            }

            mergedPlaylistsMap[finalPlaylistId] = Playlist(
                id = finalPlaylistId,
                title = restoredPl.title,
                description = restoredPl.description,
                coverArtUrl = restoredPl.coverArtUrl,
                songIds = mappedSongIds,
                songs = mappedSongs,
                creator = restoredPl.creator.ifBlank { "You" }
            )
        }

        // Insertion order is kept, so in merge mode existing playlists come first and restored
        // ones with new ids follow.
        _customPlaylists.value = mergedPlaylistsMap.values.toList()

        // Replace mode drops the derived initial images so getArtists derives fresh ones from the
        // new catalog.
        if (replaceExisting) {
            _createdArtistsState.value = restoredCreatedArtists
            _initialArtistImagesState.value = emptyMap() // Drop derived initial artist images
            _artistImagesState.value = restoredArtistImages
        } else {
            // Merge restored artists and images into the existing ones; restored images take precedence.
            if (restoredCreatedArtists.isNotEmpty()) {
                _createdArtistsState.value = _createdArtistsState.value + restoredCreatedArtists
            }
            if (restoredArtistImages.isNotEmpty()) {
                // A restored custom image replaces any derived image for the same artist, and the
                // old derived entry is removed so it cannot be shown again after the custom image
                // is cleared.
                _initialArtistImagesState.value -= restoredArtistImages.keys
                _artistImagesState.value = _artistImagesState.value + restoredArtistImages
            }
        }

        // Unknown sort names are dropped as in loadFromDisk. Sorts are only recorded here;
        // playlists are not reordered until sortPlaylist is called or the next start.
        val parsedSortTypes = restoredPlaylistSortTypes.mapNotNull { (id, typeStr) ->
            try {
                id to PlaylistSortType.valueOf(typeStr)
            } catch (e: Exception) {
                null
            }
        }.toMap()
        if (replaceExisting) {
            _playlistSortTypesState.value = parsedSortTypes
        } else {
            _playlistSortTypesState.value = _playlistSortTypesState.value + parsedSortTypes
        }

        // Recent lists are replaced only when the backup has entries; they are never merged and
        // never cleared here.
        if (restoredRecentPlaylistIds.isNotEmpty()) {
            _recentPlaylistIdsState.value = restoredRecentPlaylistIds
        }
        if (restoredRecentSongIds.isNotEmpty()) {
            _recentSongIdsState.value = restoredRecentSongIds
        }

        saveToDisk()
    }

    /**
     * Removes every trial song from the catalog and the custom playlists, by id and by song
     * object, then clears the saved suggestions. Featured playlists are not touched.
     */
    fun eraseArtistTrialSuggestions() {
        // Purge all transient streaming trials from global songs catalog
        _songs.value = _songs.value.filterNot { isTrialSong(it) }
        
        // Purge all transient streaming trials from custom playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songIds = pl.songIds.filterNot { isTrialSongId(it) },
                songs = pl.songs.filterNot { isTrialSong(it) }
            )
        }
        
        // Erase the saved suggestions in the suggestions manager
        ArtistSuggestionsManager.eraseSavedArtistSuggestions()
        
        saveToDisk()
    }

    /**
     * A blank title keeps the current one, but the description and cover are always overwritten,
     * so passing blanks clears them.
     */
    fun updatePlaylist(playlistId: String, newTitle: String, newDescription: String, newCoverArtUrl: String) {
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    title = if (newTitle.isNotBlank()) newTitle else pl.title,
                    description = newDescription,
                    coverArtUrl = newCoverArtUrl
                )
            } else pl
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    title = if (newTitle.isNotBlank()) newTitle else pl.title,
                    description = newDescription,
                    coverArtUrl = newCoverArtUrl
                )
            } else pl
        }
        saveToDisk()
    }

    /**
     * songIds is stored exactly as given, including ids that match no song, while songs holds only
     * the ids that matched, in the given order; the two lists can therefore differ in length. The
     * sort mode is not changed.
     */
    fun updatePlaylistSongIds(playlistId: String, newSongIds: List<String>) {
        // Retrieve current active playlist details (to merge song objects from local playlist contents)
        val currentPlaylist = getPlaylistById(playlistId)
        val contextualSongs = currentPlaylist?.songs ?: emptyList()
        val globalSongs = _songs.value
        val availableSongs = (globalSongs + contextualSongs).distinctBy { it.id }
        
        // The playlist's own songs are included so tracks that exist only inside it, not in the
        // catalog, are not lost.
        val matchedSongObjects = newSongIds.mapNotNull { id -> availableSongs.find { it.id == id } }

        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songIds = newSongIds,
                    songs = matchedSongObjects
                )
            } else pl
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songIds = newSongIds,
                    songs = matchedSongObjects
                )
            } else pl
        }
        saveToDisk()
    }

    /**
     * Liked Songs is not a stored list, so removing from it toggles the like flag, which unlikes
     * the song only when it is currently liked.
     */
    fun removeSongFromPlaylist(playlistId: String, songId: String) {
        if (playlistId == "liked_songs") {
            toggleLikeSong(songId) // shortcut removal if modifying liked songs
            return
        }

        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songIds = pl.songIds.filter { it != songId },
                    songs = pl.songs.filter { it.id != songId }
                )
            } else pl
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songIds = pl.songIds.filter { it != songId },
                    songs = pl.songs.filter { it.id != songId }
                )
            } else pl
        }
        saveToDisk()
    }

    /**
     * Returns Liked Songs, Uncategorized, then the custom and featured playlists, in that order;
     * the first two are rebuilt from the catalog on every call.
     */
    fun getAllPlaylists(): List<Playlist> {
        val liked = getLikedSongs()
        val likedPlaylist = Playlist(
            id = "liked_songs",
            title = "Liked Songs",
            description = "${liked.size} favorite tracks",
            coverArtUrl = "",
            songIds = liked.map { it.id },
            songs = liked,
            creator = "You"
        )

        // Virtual playlist of songs that are neither liked nor in any playlist
        val customSongIds = _customPlaylists.value.flatMap { it.songs }.map { it.id }.toSet()
        val featuredSongIds = _featuredPlaylistsState.value.flatMap { it.songs }.map { it.id }.toSet()
        val allAssignedSongIds = customSongIds + featuredSongIds
        // A song lands in Uncategorized only if it is not liked and no custom or featured playlist
        // holds it.
        val uncategorizedSongs = _songs.value.filter { !it.isLiked && it.id !in allAssignedSongIds }

        val uncategorizedPlaylist = Playlist(
            id = "pl_local",
            title = "Uncategorized",
            description = "Songs that are not liked and not in any playlist.",
            coverArtUrl = "local_folder",
            songIds = uncategorizedSongs.map { it.id },
            songs = uncategorizedSongs,
            creator = "System"
        )
        // The "local_folder" cover set on Uncategorized is the same marker that getArtists skips
        // when deriving artist images.
        return listOf(likedPlaylist, uncategorizedPlaylist) + _customPlaylists.value + _featuredPlaylistsState.value
    }

    // ---------- ACTION HELPERS ----------

    fun toggleLikeSong(song: Song) {
        // The new flag is the opposite of the passed song's flag, not of the catalog copy's, so a
        // caller holding an outdated object sets the flag from that object.
        val currentCatalog = _songs.value.toMutableList()
        val existingIndex = currentCatalog.indexOfFirst { it.id == song.id }
        val targetLikeStatus = !song.isLiked

        if (existingIndex >= 0) {
            // Already tracked, just update its like state
            val updatedList = currentCatalog.map { s ->
                if (s.id == song.id) s.copy(isLiked = targetLikeStatus) else s
            }
            _songs.value = updatedList
        } else {
            // First time seeing/liking this song, add to library catalog
            val likedNewSong = song.copy(isLiked = targetLikeStatus)
            // A song not yet in the catalog is appended to its end with the new flag, so liking a
            // song from search or suggestions adds it to the library.
            _songs.value = currentCatalog + likedNewSong
        }

        // Update the like state of matching songs within custom/featured playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == song.id) s.copy(isLiked = targetLikeStatus) else s
                }
            )
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == song.id) s.copy(isLiked = targetLikeStatus) else s
                }
            )
        }
        
        saveToDisk()
    }

    /**
     * Looks up the current copy first, so the flag flips from the stored state; unknown ids do
     * nothing and save nothing.
     */
    fun toggleLikeSong(songId: String) {
        val song = getSongById(songId) ?: return
        toggleLikeSong(song)
    }

    /**
     * Liked order is the catalog order, which is why sorting and swapping Liked Songs reorder the
     * catalog.
     */
    fun getLikedSongs(): List<Song> {
        return _songs.value.filter { it.isLiked }
    }

    /**
     * Searches in a fixed order, catalog first, then custom playlists, featured playlists and
     * suggested artists' songs, and returns the first match, so a catalog copy wins over a
     * playlist copy with the same id.
     */
    fun getSongById(id: String): Song? {
        if (id.isBlank()) return null
        // Search global catalog first
        val fromCatalog = _songs.value.find { it.id == id }
        if (fromCatalog != null) return fromCatalog

        // Search custom playlists
        val fromCustom = _customPlaylists.value.flatMap { it.songs }.find { it.id == id }
        if (fromCustom != null) return fromCustom

        // Search existing featured playlists
        val fromFeatured = _featuredPlaylistsState.value.flatMap { it.songs }.find { it.id == id }
        if (fromFeatured != null) return fromFeatured

        // Search popular artist suggestions
        val fromSuggested = ArtistSuggestionsManager.suggestedArtistsState.value.values.flatMap { it.songs }.find { it.id == id }
        return fromSuggested
    }

    /**
     * Resolves ids in order: Liked Songs, Uncategorized, "popular_" suggestions, "artist_" library
     * artists, then the stored and suggested playlists. The built playlists are new objects on
     * every call.
     */
    fun getPlaylistById(id: String): Playlist? {
        if (id == "liked_songs") {
            val liked = getLikedSongs()
            return Playlist(
                id = "liked_songs",
                title = "Liked Songs",
                description = "Your favorite tracks",
                coverArtUrl = "",
                songIds = liked.map { it.id },
                songs = liked,
                creator = "You"
            )
        }
        if (id == "pl_local") {
            return getAllPlaylists().find { it.id == "pl_local" }
        }
        // A "popular_" id that matches no suggested artist returns null right away and never
        // reaches the general search below.
        if (id.startsWith("popular_")) {
            val cleanId = id.removePrefix("popular_")
            val artist = ArtistSuggestionsManager.suggestedArtistsState.value.values.find { a ->
                a.id == cleanId || a.id == id || "popular_${a.id}" == id ||
                "artist_${a.name.replace(Regex("[^a-zA-Z0-9_-]"), "_")}" == cleanId
            }
            if (artist != null) {
                val rawSongs = ArtistSuggestionsManager.getSuggestedSongsForArtist(artist.name)
                // The song list keeps only the suggested songs that isTrialSong accepts.
                val activeSuggestedSongs = rawSongs.filter { isTrialSong(it) }
                return Playlist(
                    id = id,
                    title = artist.name,
                    description = "Popular Artist Discography",
                    coverArtUrl = artist.imageUrl,
                    songIds = activeSuggestedSongs.map { it.id },
                    songs = activeSuggestedSongs,
                    creator = "Popular Artist"
                )
            }
            return null
        }
        // The artist list is rebuilt through getArtists on every call, and the id is compared with
        // the same sanitised form that getArtists produces.
        if (id.startsWith("artist_")) {
            val artist = getArtists().find { it.id == id }
            if (artist != null) {
                return Playlist(
                    id = id,
                    title = artist.name,
                    description = if (artist.name.equals("Unknown Artist", ignoreCase = true)) "" else "Artist Discography",
                    coverArtUrl = artist.imageUrl,
                    songIds = artist.songs.map { it.id },
                    songs = artist.songs,
                    creator = "Artist"
                )
            }
        }
        // "artist_" ids that match no artist fall through to the general search. Featured mixes
        // are held by ArtistSuggestionsManager and are found there last.
        return getAllPlaylists().find { it.id == id } ?: _featuredPlaylistsState.value.find { it.id == id }
            ?: ArtistSuggestionsManager.featuredMixesState.value.find { it.id == id }
    }
}
