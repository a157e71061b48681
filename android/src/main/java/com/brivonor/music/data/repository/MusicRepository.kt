/*
 * Keeps the app's music catalog in memory as a singleton: the song library, custom and featured
 * playlists, artist names and images, per-playlist sort modes, recent plays and followed
 * playlists. Each of these lives in a MutableStateFlow and is exposed read-only. Every mutating
 * method builds a new list, set or map and assigns it to its flow, so collectors always see whole
 * snapshots. Most edits then call saveToDisk, which writes the catalog through
 * PersistentStorageManager once initialize or restoreFullCatalog has stored an application
 * context. Items flagged as trial or preview are filtered out on load, save, import and restore,
 * and getArtists derives artist entries on demand. Several edits also notify PlaybackManager so
 * that the queue and the now-playing song follow the catalog.
 */
package com.brivonor.music.data.repository

import android.content.Context
import com.brivonor.music.data.manager.ArtistSuggestionsManager
import com.brivonor.music.data.manager.PersistentStorageManager
import com.brivonor.music.data.model.Artist
import com.brivonor.music.data.model.Category
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Process-wide singleton, so its state lasts as long as the process and is shared by every caller.
 * Methods that persist write nothing to disk until initialize or restoreFullCatalog has set
 * appContext.
 */
object MusicRepository {
    /**
     * Stores the application context captured by initialize or restoreFullCatalog. While it is
     * null, every appContext?.let { saveToDisk(it) } call is skipped, so edits stay in memory
     * only. In that state addImportedSongs also passes null to resolveLocalFile.
     */
    private var appContext: android.content.Context? = null
    
    /**
     * Master library in display order. The liked songs at the front of this list define the Liked
     * Songs order (see sortPlaylistInternal and swapPlaylistSongs). Lookups use find, so the first
     * song with a given id wins.
     */
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    /**
     * User playlists. Each Playlist carries both a songIds list and a songs list of its own Song
     * copies, so every edit to song metadata has to be mirrored into those copies.
     */
    private val _customPlaylists = MutableStateFlow<List<Playlist>>(emptyList())
    val customPlaylists: StateFlow<List<Playlist>> = _customPlaylists.asStateFlow()

    /**
     * No method in this object adds entries to this flow. Methods here only map or filter entries
     * already present, and saveToDisk does not write it.
     */
    private val _featuredPlaylistsState = MutableStateFlow<List<Playlist>>(emptyList())
    val featuredPlaylistsFlow: StateFlow<List<Playlist>> = _featuredPlaylistsState.asStateFlow()

    /**
     * Returns the featured list as it is at call time, for callers that do not collect the flow.
     */
    fun getFeaturedPlaylists(): List<Playlist> {
        return _featuredPlaylistsState.value
    }

    // ========== TRIAL & BAIT DETECTION HELPERS ==========
    fun isTrialSongId(songId: String): Boolean {
        return songId.startsWith("trial_", ignoreCase = true) ||
               songId.startsWith("temp_preview_", ignoreCase = true) ||
               songId.startsWith("online_", ignoreCase = true)
    }

    /**
     * Broader than isTrialSongId. It also flags songs whose media URL contains either of two host
     * substrings, and any song whose duration is from 1 ms to 30,000 ms inclusive. A duration of 0
     * is not flagged, so a song of unknown length survives. A 30,000 ms clip is flagged, while a
     * 30,001 ms one is not.
     */
    fun isTrialSong(song: Song): Boolean {
        return isTrialSongId(song.id) ||
               song.mediaUrl.contains("apple.com", ignoreCase = true) ||
               song.mediaUrl.contains("itunes", ignoreCase = true) ||
               (song.durationMs in 1L..30_000L)
    }

    // Browse categories with their genre colors and cover images
    val categories = listOf(
        // GLOBAL COUNTRY FILTER CHARTS
        Category("chart_world", "Top World", com.brivonor.music.ui.theme.genreTopWorld, "https://images.unsplash.com/photo-1451187580459-43490279c0fa?w=400&q=80"),
        Category("chart_france", "Top France", com.brivonor.music.ui.theme.genreTopFrance, "https://images.unsplash.com/photo-1502602898657-3e91760cbb34?w=400&q=80"),
        Category("chart_spanish", "Top Spanish", com.brivonor.music.ui.theme.genreTopSpanish, "https://images.unsplash.com/photo-1543783207-ec64e4d95325?w=400&q=80"),
        Category("chart_arab", "Top Arab", com.brivonor.music.ui.theme.genreTopArab, "https://images.unsplash.com/photo-1512453979798-5ea266f8880c?w=400&q=80"),
        Category("chart_levant", "Top Levant", com.brivonor.music.ui.theme.genreTopLevant, "https://images.unsplash.com/photo-1541872703-74c5e44368f9?w=400&q=80"),
        Category("chart_lebanon", "Top Lebanon", com.brivonor.music.ui.theme.genreTopLebanon, "https://images.unsplash.com/photo-1578575437130-527eed3abbec?w=400&q=80"),
        
        // SPECIAL CHART INSIGHTS
        Category("chart_viral", "Viral Hits", com.brivonor.music.ui.theme.genreViral, "https://images.unsplash.com/photo-1511671782779-c97d3d27a1d4?w=400&q=80"),
        Category("chart_rising", "Rising Hits", com.brivonor.music.ui.theme.genreRising, "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=400&q=80"),
        Category("chart_gaming", "Gaming Hits", com.brivonor.music.ui.theme.genreGaming, "https://images.unsplash.com/photo-1542751371-adc38448a05e?w=400&q=80"),

        // GENRE AND MOOD COLLECTIONS
        Category("cat_1", "Pop", com.brivonor.music.ui.theme.genrePop, "https://images.unsplash.com/photo-1514525253161-7a46d19cd819?w=400&q=80"),
        Category("cat_2", "Hip-Hop", com.brivonor.music.ui.theme.genreHipHop, "https://images.unsplash.com/photo-1508700115892-45ecd05ae2ad?w=400&q=80"),
        Category("cat_3", "Rock", com.brivonor.music.ui.theme.genreRock, "https://images.unsplash.com/photo-1459749411175-04bf5292ceea?w=400&q=80"),
        Category("cat_4", "EDM & Dance", com.brivonor.music.ui.theme.genreEDM, "https://images.unsplash.com/photo-1516450360452-9312f5e86fc7?w=400&q=80"),
        Category("cat_5", "R&B / Soul", com.brivonor.music.ui.theme.genreRB, "https://images.unsplash.com/photo-1511192336575-5a79af67a629?w=400&q=80"),
        Category("cat_6", "Chill", com.brivonor.music.ui.theme.genreChill, "https://images.unsplash.com/photo-1518609878373-06d740f60d8b?w=400&q=80"),
        Category("cat_7", "Indie", com.brivonor.music.ui.theme.genreIndie, "https://images.unsplash.com/photo-1510915361894-db8b60106cb1?w=500&q=80"),
        Category("cat_8", "Workout", com.brivonor.music.ui.theme.genreWorkout, "https://images.unsplash.com/photo-1517838277536-f5f99be501cd?w=400&q=80"),
        Category("cat_9", "Focus", com.brivonor.music.ui.theme.genreFocus, "https://images.unsplash.com/photo-1614613535308-eb5fbd3d2c17?w=400&q=80"),
        Category("cat_10", "Jazz", com.brivonor.music.ui.theme.genreJazz, "https://images.unsplash.com/photo-1525994886773-080587e161c2?w=400&q=80"),
        Category("cat_11", "K-Pop", com.brivonor.music.ui.theme.genreKPop, "https://images.unsplash.com/photo-1501386761578-eac5c94b800a?w=400&q=80"),
        Category("cat_12", "Classical", com.brivonor.music.ui.theme.genreClassical, "https://images.unsplash.com/photo-1507838153414-b4b713384a76?w=400&q=80"),
        Category("cat_13", "Afrobeats", com.brivonor.music.ui.theme.genreAfrobeats, "https://images.unsplash.com/photo-1493225457124-a3eb161ffa5f?w=400&q=80")
    )

    /**
     * Custom artist images keyed by exact artist name and persisted by saveToDisk. The value
     * "ACRONYM_NONE" makes getArtists report an empty image URL even when an initial image exists.
     * Any key here, including the sentinel, also makes the artist appear in getArtists with no
     * songs.
     */
    private val _artistImagesState = MutableStateFlow<Map<String, String>>(emptyMap())
    val artistImages: StateFlow<Map<String, String>> = _artistImagesState.asStateFlow()

    // Internal tracker of initial artist images (set only once when an artist is first registered/seen)
    private val _initialArtistImagesState = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Artists created explicitly, so they appear in getArtists even when no song credits them.
     * createArtist adds names trimmed.
     */
    private val _createdArtistsState = MutableStateFlow<Set<String>>(emptySet())
    val createdArtists: StateFlow<Set<String>> = _createdArtistsState.asStateFlow()

    // Ids of playlists added to the library from their page, kept in the app preferences.
    private val _followedPlaylistIdsState = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Stored apart from the catalog, so saveToDisk and wipeAllData never read or clear it.
     */
    val followedPlaylistIds: StateFlow<Set<String>> = _followedPlaylistIdsState.asStateFlow()

    // Time of the last change to the liked songs.
    var lastModifiedTimestamp: Long = 0L

    /**
     * Derived artist list, recomputed on Dispatchers.Default whenever songs, created names, custom
     * images or initial images change. The lambda ignores the emitted values and calls getArtists,
     * which reads each flow's current value. It starts eagerly with an empty list. getArtists can
     * write _initialArtistImagesState, which triggers one more pass. That pass finds the images
     * already stored and writes nothing, so the recomputation settles.
     */
    val artistsFlow: StateFlow<List<Artist>> = combine(_songs, _createdArtistsState, _artistImagesState, _initialArtistImagesState) { _, _, _, _ ->
        getArtists()
    }.stateIn(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default), kotlinx.coroutines.flow.SharingStarted.Eagerly, emptyList())

    /**
     * MANUAL means the order in songIds is authoritative. The other four modes sort on the title
     * or artist string using plain String comparison, which is case-sensitive.
     */
    enum class PlaylistSortType { TITLE_ASC, TITLE_DESC, ARTIST_ASC, ARTIST_DESC, MANUAL }

    /**
     * Maps a playlist id to its chosen sort mode. saveToDisk persists it by enum name, and it is
     * reapplied after load and restore. The key "liked_songs" controls the Liked Songs order.
     */
    private val _playlistSortTypesState = MutableStateFlow<Map<String, PlaylistSortType>>(emptyMap())
    val playlistSortTypes: StateFlow<Map<String, PlaylistSortType>> = _playlistSortTypesState.asStateFlow()

    /**
     * Playlist ids, newest first, capped at 12 by recordPlaylistPlayed and restoreFullCatalog.
     */
    private val _recentPlaylistIdsState = MutableStateFlow<List<String>>(emptyList())
    val recentPlaylistIds: StateFlow<List<String>> = _recentPlaylistIdsState.asStateFlow()

    /**
     * Song ids, newest first, capped at 20.
     */
    private val _recentSongIdsState = MutableStateFlow<List<String>>(emptyList())
    val recentSongIds: StateFlow<List<String>> = _recentSongIdsState.asStateFlow()

    /**
     * Moves the id to the front, drops any earlier occurrence, then trims the list to 12. Example:
     * [b, a, c] with a played gives [a, b, c]. With 12 entries, a new id pushes out the oldest.
     */
    fun recordPlaylistPlayed(playlistId: String) {
        // Blank ids are ignored, so this path never records an empty entry.
        if (playlistId.isBlank()) return
        val next = (listOf(playlistId) + _recentPlaylistIdsState.value.filterNot { it == playlistId })
            .take(12)
        _recentPlaylistIdsState.value = next
        // Saves the whole catalog, including orphan cleanup, on every play.
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Uses the same move-to-front scheme as recordPlaylistPlayed, with a cap of 20.
     */
    fun recordSongListened(songId: String) {
        // Trial ids are rejected, so preview tracks never enter listening history through this
        // path.
        if (songId.isBlank() || isTrialSongId(songId)) return
        val next = (listOf(songId) + _recentSongIdsState.value.filterNot { it == songId })
            .take(20)
        _recentSongIdsState.value = next
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Returns null when no mode has been set or restored for that id.
     */
    fun getPlaylistSortType(playlistId: String): PlaylistSortType? {
        return _playlistSortTypesState.value[playlistId]
    }

    /**
     * Call this before relying on persistence. It sets appContext, reads followed playlists from
     * preferences, restores the stored catalog if there is one, reapplies saved sorts, then
     * initialises ArtistSuggestionsManager. Only the application context is kept, so an Activity
     * passed in is not retained.
     */
    fun initialize(context: android.content.Context) {
        appContext = context.applicationContext
        // A missing key yields an empty set. toSet builds a separate set from the one preferences
        // returned.
        _followedPlaylistIdsState.value = context.applicationContext.getSharedPreferences("brivonor_prefs", Context.MODE_PRIVATE).getStringSet("followed_playlist_ids", null)?.toSet() ?: emptySet()
        // 1. Load from persistent storage if exists
        val stored = PersistentStorageManager.loadCatalog(context.applicationContext)
        // When nothing is stored, the catalog flows keep their current values.
        if (stored != null) {
            // Update all states
            // Strip out any old 'soundhelix.com' sounds and trial songs on startup
            val cleanStoredSongs = stored.songs.filter { song ->
                !song.mediaUrl.contains("soundhelix.com", ignoreCase = true) && !isTrialSong(song)
            }
            // Strip category-style 'pl_local' parent playlists and playlists holding trial songs on startup
            val cleanStoredPlaylists = stored.playlists.filter { pl ->
                pl.id != "pl_local" &&
                    !pl.id.startsWith("pl_1") &&
                    !pl.id.startsWith("pl_2") &&
                    !pl.id.startsWith("pl_3") &&
                    !pl.id.startsWith("pl_4") &&
                    pl.songs.none { isTrialSong(it) } &&
                    pl.songIds.none { isTrialSongId(it) }
            }

            // Stored songs were filtered first: any song whose media URL contains a given host
            // substring, or that isTrialSong flags, is dropped before assignment.
            _songs.value = cleanStoredSongs
            // A playlist is dropped if its id is "pl_local" (the Uncategorized list
            // getAllPlaylists builds on demand) or starts with "pl_1" to "pl_4". It is also
            // dropped if any of its song copies or ids is a trial item. The prefix test also drops
            // ids such as "pl_10".
            _customPlaylists.value = cleanStoredPlaylists
            _createdArtistsState.value = stored.createdArtists
            _artistImagesState.value = stored.artistImages
            _recentPlaylistIdsState.value = stored.recentPlaylistIds
            // Recent entries are bare ids, so only the id-prefix test applies to them.
            _recentSongIdsState.value = stored.recentSongIds.filterNot { isTrialSongId(it) }
            // Sort modes are stored by enum name. valueOf throws for an unknown name, and the
            // catch drops that entry, so an unrecognised stored name is lost instead of failing
            // the load.
            val restoredSortTypes = stored.playlistSortTypes.mapNotNull { (id, typeName) ->
                try {
                    id to PlaylistSortType.valueOf(typeName)
                } catch (e: Exception) {
                    null
                }
            }.toMap()
            // The modes are set before reapplying them so state and order agree.
            // sortPlaylistInternal then reorders each listed playlist, rebuilding MANUAL ones from
            // songIds and reordering the liked block of the library for "liked_songs".
            _playlistSortTypesState.value = restoredSortTypes

            // Reapply the saved sort order to the restored lists
            restoredSortTypes.forEach { (id, type) ->
                sortPlaylistInternal(id, type)
            }
        }

        // 2. Init Suggestions engine
        ArtistSuggestionsManager.init(context.applicationContext)
    }

    /**
     * Writes a snapshot after most mutations. Trial songs, playlists that contain any trial item,
     * and trial recent ids are filtered from what is written, while in-memory state is left as it
     * is. Featured playlists, followed ids and initial artist images are not written. With
     * cleanupOrphans, which defaults to true, it also asks PersistentStorageManager to clean up
     * media files, passing the saved songs, playlists and both image maps.
     */
    private fun saveToDisk(context: android.content.Context, cleanupOrphans: Boolean = true) {
        val currentSongs = _songs.value.filterNot { isTrialSong(it) }
        // A playlist is left out whole, not trimmed, if it holds even one trial song copy or trial
        // id.
        val currentPlaylists = _customPlaylists.value.filter { pl ->
            pl.songs.none { isTrialSong(it) } &&
                pl.songIds.none { isTrialSongId(it) }
        }
        val currentArtists = _createdArtistsState.value
        val currentImages = _artistImagesState.value
        // Enum values are written by name, matching the valueOf parsing in initialize and
        // restoreFullCatalog.
        val currentSortTypesMap = _playlistSortTypesState.value.mapValues { it.value.name }
        val currentRecentListens = _recentSongIdsState.value.filterNot { isTrialSongId(it) }

        PersistentStorageManager.saveCatalog(
            context = context,
            songs = currentSongs,
            customPlaylists = currentPlaylists,
            createdArtists = currentArtists,
            artistImages = currentImages,
            playlistSortTypes = currentSortTypesMap,
            recentPlaylistIds = _recentPlaylistIdsState.value,
            recentSongIds = currentRecentListens
        )

        // Initial artist images are not saved with the catalog, but they are passed to the cleanup
        // alongside the saved data.
        if (cleanupOrphans) {
            PersistentStorageManager.cleanupOrphanedMediaFiles(
                context = context,
                songs = currentSongs,
                playlists = currentPlaylists,
                artistImages = currentImages,
                initialArtistImages = _initialArtistImagesState.value
            )
        }
    }

    /**
     * Clears stored catalog data and resets every catalog flow to empty. Featured playlists,
     * followed playlist ids and appContext are not touched. No save follows, so the next
     * persisting edit writes whatever state exists then.
     */
    fun wipeAllData(context: android.content.Context) {
        PersistentStorageManager.wipeCatalog(context)

        _customPlaylists.value = emptyList()
        _createdArtistsState.value = emptySet()
        _artistImagesState.value = emptyMap()
        _initialArtistImagesState.value = emptyMap()
        _playlistSortTypesState.value = emptyMap()
        _recentPlaylistIdsState.value = emptyList()
        _recentSongIdsState.value = emptyList()
        _songs.value = emptyList()
    }

    /**
     * Blank names are ignored. The name is trimmed before it joins the set, so " Foo " and "Foo"
     * give one entry, and re-adding an existing name leaves the set unchanged.
     */
    fun createArtist(artistName: String) {
        if (artistName.isNotBlank()) {
            _createdArtistsState.value = _createdArtistsState.value + artistName.trim()
            appContext?.let { saveToDisk(it) }
        }
    }

    /**
     * Removes the name from created artists and both image maps using exact, case-sensitive keys.
     * It then strips the name from every library song's artist string using a case-insensitive
     * match. Songs are not deleted; a song left with no artist becomes "Unknown Artist".
     */
    fun deleteArtist(artistName: String) {
        _createdArtistsState.value = _createdArtistsState.value - artistName
        _artistImagesState.value = _artistImagesState.value - artistName
        _initialArtistImagesState.value = _initialArtistImagesState.value - artistName
        
        // CLEANUP & FALLBACK: Unassign artist from any/all songs
        _songs.value = _songs.value.map { song ->
            val names = song.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() && !it.equals(artistName, ignoreCase = true) }
            // The split drops the original separators and rejoins with ", ". Example: "A & B, C"
            // with B deleted becomes "A, C".
            song.copy(artist = if (names.isEmpty()) "Unknown Artist" else names.joinToString(", "))
        }

        // Queue cleanup: remove deleted tracks from active queue
        com.brivonor.music.playback.PlaybackManager.filterDeletedSongsFromQueue()

        // Saved after playback has filtered its queue.
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Builds artists by splitting each library song's artist string on "," and "&", so "A & B"
     * credits the song to both A and B. Names are case-sensitive keys, so "abba" and "ABBA" become
     * separate artists. Created names and any name found in either image map are added with no
     * songs. The first time an artist with songs has no initial image, one is chosen from the
     * songs' covers and stored.
     */
    fun getArtists(): List<Artist> {
        // mutableMapOf keeps insertion order, so artists come out in first-seen order: library
        // order, then created names, then names found only in the image maps.
        val artistMap = mutableMapOf<String, MutableList<Song>>()
        _songs.value.forEach { song ->
            val individualArtists = song.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() }
            for (artistName in individualArtists) {
                // A song that lists the same artist twice is added twice here; distinctBy below
                // removes the duplicate.
                artistMap.getOrPut(artistName) { mutableListOf() }.add(song)
            }
        }

        // Created names are added only if absent, so song lists already built are kept.
        _createdArtistsState.value.forEach { name ->
            if (!artistMap.containsKey(name)) {
                artistMap[name] = mutableListOf()
            }
        }

        // Include custom and initial images in list if an artist exists only in images map
        val customImages = _artistImagesState.value
        val initialImages = _initialArtistImagesState.value
        // Union of both key sets. Blank names are skipped below.
        val combinedKeys = customImages.keys + initialImages.keys
        combinedKeys.forEach { name ->
            if (name.isNotBlank() && !artistMap.containsKey(name)) {
                artistMap[name] = mutableListOf()
            }
        }

        return artistMap.map { (name, songs) ->
            val distinctSongs = songs.distinctBy { it.id }
            
            // A stored initial image is reused as it is on later calls. Only updateSongDetails,
            // deleteSongCompletely, deleteArtist, renames and restores change it.
            var resolvedInitialImage = initialImages[name]
            if (resolvedInitialImage == null && distinctSongs.isNotEmpty()) {
                // Prefer the last song's cover, then the first song's cover
                resolvedInitialImage = distinctSongs.last().coverArtUrl.takeIf { it.isNotBlank() && it != "local_folder" }
                    ?: distinctSongs.first().coverArtUrl.takeIf { it.isNotBlank() && it != "local_folder" }
                    ?: ""
                if (resolvedInitialImage.isNotBlank()) {
                    // Save it to initial storage so it is locked and remains persistent
                    _initialArtistImagesState.value = _initialArtistImagesState.value + (name to resolvedInitialImage)
                }
            }
            val customImageRaw = customImages[name]
            // Example: custom "ACRONYM_NONE" with initial "x.jpg" gives "". A custom value that is
            // blank or absent with initial "x.jpg" gives "x.jpg", and a custom "y.jpg" gives
            // "y.jpg".
            val resolvedImage = when {
                customImageRaw == "ACRONYM_NONE" -> ""
                !customImageRaw.isNullOrBlank() -> customImageRaw
                else -> resolvedInitialImage ?: ""
            }

            // Every character outside letters, digits, underscore and hyphen becomes "_". Example:
            // "Guns N' Roses" becomes "Guns_N__Roses", giving the id "artist_Guns_N__Roses".
            // getPlaylistById matches artist ids built the same way.
            val slug = name.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            Artist(
                id = "artist_$slug",
                name = name,
                imageUrl = resolvedImage,
                songs = distinctSongs
            )
        }
    }

    /**
     * Renames an artist everywhere and sets its custom image. When newName is blank, the artist
     * keeps oldName and only the image changes. A rename removes oldName from both image maps, so
     * getArtists picks a fresh initial image from the songs on its next run. It then writes the
     * image under the new name.
     */
    fun updateArtistDetails(oldName: String, newName: String, newImageUrl: String) {
        // This value is also the key for the image override below, so a blank newName writes the
        // override under oldName.
        val trimmedNewName = newName.trim().ifBlank { oldName }
        
        // The comparison is case-sensitive, so renaming "abba" to "ABBA" still runs the rewrite.
        if (newName.isNotBlank() && oldName != trimmedNewName) {
            // Rename images
            _artistImagesState.value = _artistImagesState.value - oldName
            _initialArtistImagesState.value = _initialArtistImagesState.value - oldName
            
            // Rename created artists list
            _createdArtistsState.value = (_createdArtistsState.value - oldName) + trimmedNewName
            
            // Rename in songs
            val oldNamePattern = Regex("(^\\s*|[,&]\\s*)" + Regex.escape(oldName) + "(?=\\s*([,&]|$))", RegexOption.IGNORE_CASE)
            // Group 1 captures the start of the string or the preceding separator with its spaces,
            // and the lookahead needs a separator or the end after the name. So "Ann" matches in
            // "Ann, Bob" and "Bob & Ann" but not inside "Annie". Example: renaming "ann" to "Anna"
            // turns "Bob & ann" into "Bob & Anna", and group 1 keeps "& ". The contains check only
            // skips songs that cannot match.
            _songs.value = _songs.value.map { song ->
                if (song.artist.contains(oldName, ignoreCase = true)) {
                    // Replaces oldName where it stands as a whole name between "," and "&",
                    // ignoring case. Songs inside playlists are updated too, because they hold
                    // their own copies.
                    song.copy(artist = song.artist.replace(oldNamePattern) { it.groupValues[1] + trimmedNewName })
                } else song
            }
            
            // Rename in custom playlists
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                val updatedSongs = pl.songs.map { song ->
                    if (song.artist.contains(oldName, ignoreCase = true)) {
                        song.copy(artist = song.artist.replace(oldNamePattern) { it.groupValues[1] + trimmedNewName })
                    } else song
                }
                // Only the song copies change. songIds stay as they are, because a rename does not
                // alter ids.
                pl.copy(songs = updatedSongs)
            }
            
            // Rename in featured playlists
            _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
                val updatedSongs = pl.songs.map { song ->
                    if (song.artist.contains(oldName, ignoreCase = true)) {
                        song.copy(artist = song.artist.replace(oldNamePattern) { it.groupValues[1] + trimmedNewName })
                    } else song
                }
                pl.copy(songs = updatedSongs)
            }
        }
        
        // Set/Clear custom image override
        if (newImageUrl == "ACRONYM_NONE" || newImageUrl.isBlank()) {
            // A blank URL stores the same sentinel as an explicit clear, so getArtists shows no
            // image and still lists the artist.
            _artistImagesState.value = _artistImagesState.value + (trimmedNewName to "ACRONYM_NONE")
        } else {
            _artistImagesState.value = _artistImagesState.value + (trimmedNewName to newImageUrl)
        }
        // Runs after the library update so that the now-playing item reads the renamed artist
        // strings.
        com.brivonor.music.playback.PlaybackManager.refreshCurrentSongFromRepository()
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Joins the names after removing blanks and exact duplicates. Example: ["A", "", "B", "A"]
     * gives "A, B". An all-blank list returns without any change. Names are not trimmed here,
     * though getArtists trims them when it splits the string.
     */
    fun updateSongArtists(songId: String, newArtistNames: List<String>) {
        val joinedArtist = newArtistNames.filter { it.isNotBlank() }.distinct().joinToString(", ")
        if (joinedArtist.isBlank()) return
        
        _songs.value = _songs.value.map { song ->
            if (song.id == songId) song.copy(artist = joinedArtist) else song
        }
        
        // Other playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            val updated = pl.songs.map { song ->
                if (song.id == songId) song.copy(artist = joinedArtist) else song
            }
            // Every playlist is copied; only copies whose id matches get the new artist string.
            pl.copy(songs = updated)
        }
        
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            val updated = pl.songs.map { song ->
                if (song.id == songId) song.copy(artist = joinedArtist) else song
            }
            pl.copy(songs = updated)
        }
        
        // Update the now-playing metadata if this song is playing
        com.brivonor.music.playback.PlaybackManager.updateCurrentSongIfPlaying(songId, joinedArtist)
        com.brivonor.music.playback.PlaybackManager.refreshCurrentSongFromRepository()
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Updates the title, plus the cover if a non-blank one is given, in the library and in every
     * custom and featured playlist copy. A blank or whitespace-only title aborts the whole edit,
     * including any cover change.
     */
    fun updateSongDetails(songId: String, newTitle: String, newCoverArtUrl: String) {
        val trimmedTitle = newTitle.trim()
        if (trimmedTitle.isBlank()) return

        // Remember the old cover so artist images pointing to it can be updated
        val oldSong = _songs.value.find { it.id == songId }
        // Read before the library is rewritten, because the old cover is gone afterwards. It is ""
        // for an unknown song, which skips the artist-image update below.
        val oldCoverArtUrl = oldSong?.coverArtUrl ?: ""

        // Update song in master library
        _songs.value = _songs.value.map { song ->
            if (song.id == songId) {
                // A blank newCoverArtUrl keeps the current cover, so only the title changes.
                song.copy(
                    title = trimmedTitle,
                    coverArtUrl = if (newCoverArtUrl.isNotBlank()) newCoverArtUrl else song.coverArtUrl
                )
            } else song
        }
        
        // Update song across custom playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            val updatedSongs = pl.songs.map { song ->
                if (song.id == songId) {
                    song.copy(
                        title = trimmedTitle,
                        coverArtUrl = if (newCoverArtUrl.isNotBlank()) newCoverArtUrl else song.coverArtUrl
                    )
                } else song
            }
            pl.copy(songs = updatedSongs)
        }

        // Update song across featured/suggested playlists
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            val updatedSongs = pl.songs.map { song ->
                if (song.id == songId) {
                    song.copy(
                        title = trimmedTitle,
                        coverArtUrl = if (newCoverArtUrl.isNotBlank()) newCoverArtUrl else song.coverArtUrl
                    )
                } else song
            }
            pl.copy(songs = updatedSongs)
        }

        // If the song cover changed, replace the old cover in the initial artist images
        // with the newly set one.
        if (oldCoverArtUrl.isNotBlank() && newCoverArtUrl.isNotBlank() && oldCoverArtUrl != newCoverArtUrl) {
            // Every initial artist image equal to the old cover is swapped, not only those of this
            // song's artists, since the map holds bare URLs. Custom images are not touched.
            _initialArtistImagesState.value = _initialArtistImagesState.value.mapValues { (_, cover) ->
                if (cover == oldCoverArtUrl) newCoverArtUrl else cover
            }
        }

        com.brivonor.music.playback.PlaybackManager.refreshCurrentSongFromRepository()
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Adds songs to the front of the library after dropping trial songs and duplicates. A
     * candidate counts as a duplicate if its id exists, if its "title_artist" fingerprint exists,
     * or if its local file's hash matches a library file's hash. It saves only when at least one
     * song was added.
     */
    fun addImportedSongs(newSongs: List<Song>) {
        val cleanNewSongs = newSongs.filterNot { isTrialSong(it) }
        if (cleanNewSongs.isEmpty()) return
        val currentSongs = _songs.value
        val existingIds = currentSongs.map { it.id }.toSet()
        // Fingerprints are trimmed and lowercased. Example: title " Song A" and artist "Band B"
        // give "song a_band b".
        val existingFingerprints = currentSongs.map { "${it.title.trim().lowercase()}_${it.artist.trim().lowercase()}" }.toSet()
        
        // Content hashes of the existing songs' local files
        val existingFileHashes = currentSongs.mapNotNull { song ->
            try {
                // Computes a hash for every library song that has a resolvable local file on each
                // import. Songs whose file is missing, or whose resolution or hashing throws, add
                // no hash.
                val file = com.brivonor.music.data.manager.PersistentStorageManager.resolveLocalFile(appContext, song.mediaUrl)
                if (file != null && file.exists()) com.brivonor.music.data.manager.LocalMusicManager.computeFileHash(file) else null
            } catch (e: Exception) { null }
        }.filter { it.isNotBlank() }.toSet()
        
        val trulyNewSongs = cleanNewSongs.filter { song ->
            val fingerprint = "${song.title.trim().lowercase()}_${song.artist.trim().lowercase()}"
            val isDupById = song.id in existingIds
            val isDupByFingerprint = fingerprint in existingFingerprints
            val isDupByHash = try {
                val file = com.brivonor.music.data.manager.PersistentStorageManager.resolveLocalFile(appContext, song.mediaUrl)
                if (file != null && file.exists()) {
                    val hash = com.brivonor.music.data.manager.LocalMusicManager.computeFileHash(file)
                    // A blank hash never counts as a match.
                    hash.isNotBlank() && hash in existingFileHashes
                } else false
            } catch (e: Exception) { false }
            !isDupById && !isDupByFingerprint && !isDupByHash
        }
        
        if (trulyNewSongs.isNotEmpty()) {
            // New songs go before the existing ones, in their input order.
            _songs.value = trulyNewSongs + currentSongs
            appContext?.let { saveToDisk(it) }
        }
    }

    /**
     * Loads a backup into the catalog. If replaceExisting is true, incoming data replaces songs,
     * playlists, artists, images, sort modes and recents. If it is false, the backup is merged:
     * songs match by id, then fingerprint, then file hash, and playlists match by id or title.
     * idMap records the library id each incoming song ended up as, and it remaps playlist and
     * recent ids. The method ends with a save that skips orphan cleanup.
     */
    fun restoreFullCatalog(
        context: android.content.Context,
        restoredSongs: List<Song>,
        restoredPlaylists: List<Playlist>,
        restoredCreatedArtists: Set<String> = emptySet(),
        restoredArtistImages: Map<String, String> = emptyMap(),
        restoredPlaylistSortTypes: Map<String, String> = emptyMap(),
        restoredRecentPlaylistIds: List<String> = emptyList(),
        restoredRecentSongIds: List<String> = emptyList(),
        replaceExisting: Boolean = true
    ) {
        // Setting the context here lets later edits persist even if initialize never ran.
        appContext = context.applicationContext

        val idMap = mutableMapOf<String, String>()
        val mappedSongs = restoredSongs
            .filterNot { isTrialSong(it) }
            .map { s ->
                s.copy(
                    coverArtUrl = PersistentStorageManager.resolveRestoredFileUri(context, s.coverArtUrl),
                    mediaUrl = PersistentStorageManager.resolveRestoredFileUri(context, s.mediaUrl)
                )
            }

        // Replace mode keeps the first song for each id and maps every id to itself.
        val mergedSongs = if (replaceExisting) {
            val songs = mutableListOf<Song>()
            val seenIds = mutableSetOf<String>()
            for (s in mappedSongs) {
                if (seenIds.add(s.id)) {
                    songs.add(s)
                    idMap[s.id] = s.id
                }
            }
            songs
        } else {
            // Merge mode builds three lookup maps over the current library. Songs added below are
            // put into all three, so two incoming songs with the same fingerprint collapse into
            // one.
            val currentById = _songs.value.associateBy { it.id }.toMutableMap()
            val currentByFingerprint = _songs.value.associateBy { "${it.title.trim().lowercase()}_${it.artist.trim().lowercase()}" }.toMutableMap()
            // When two library files share a hash, toMap keeps the last song for that hash.
            val currentByHash = _songs.value.mapNotNull { song ->
                try {
                    val file = PersistentStorageManager.resolveLocalFile(context, song.mediaUrl)
                    if (file != null && file.exists()) {
                        val hash = com.brivonor.music.data.manager.LocalMusicManager.computeFileHash(file)
                        if (hash.isNotBlank()) hash to song else null
                    } else null
                } catch (e: Exception) { null }
            }.toMap().toMutableMap()

            val songs = _songs.value.toMutableList()
            for (s in mappedSongs) {
                val fp = "${s.title.trim().lowercase()}_${s.artist.trim().lowercase()}"
                val hash = try {
                    val file = PersistentStorageManager.resolveLocalFile(context, s.mediaUrl)
                    if (file != null && file.exists()) com.brivonor.music.data.manager.LocalMusicManager.computeFileHash(file) else ""
                } catch (e: Exception) { "" }

                // Matches are tried by id, then fingerprint, then hash, and an empty hash never
                // matches. Example: incoming "x9" with the same title and artist as library song
                // "s3" maps x9 to s3 and updates s3 in place.
                val existing = currentById[s.id] ?: currentByFingerprint[fp] ?: (if (hash.isNotBlank()) currentByHash[hash] else null)
                if (existing != null) {
                    idMap[s.id] = existing.id
                    val idx = songs.indexOfFirst { it.id == existing.id }
                    if (idx != -1) {
                        // Non-blank incoming fields override the library copy, blank ones keep it,
                        // and a positive duration overrides. isLiked is taken from the incoming
                        // song, so a merge can unlike a song.
                        val updatedMetadata = existing.copy(
                            title = s.title.ifBlank { existing.title },
                            artist = s.artist.ifBlank { existing.artist },
                            album = s.album.ifBlank { existing.album },
                            coverArtUrl = s.coverArtUrl.ifBlank { existing.coverArtUrl },
                            mediaUrl = s.mediaUrl.ifBlank { existing.mediaUrl },
                            durationMs = if (s.durationMs > 0L) s.durationMs else existing.durationMs,
                            genre = s.genre.ifBlank { existing.genre },
                            isLiked = s.isLiked
                        )
                        songs[idx] = updatedMetadata
                        // Refreshed so that a later incoming song with this id merges onto the
                        // updated values.
                        currentById[existing.id] = updatedMetadata
                    }
                } else {
                    // Unmatched songs are appended after the existing library and keep their own
                    // ids.
                    idMap[s.id] = s.id
                    songs.add(s)
                    currentById[s.id] = s
                    currentByFingerprint[fp] = s
                    if (hash.isNotBlank()) currentByHash[hash] = s
                }
            }
            songs
        }
        
        // The library is published before playlists are rebuilt. The three maps below index the
        // merged library for resolving playlist entries.
        _songs.value = mergedSongs
        val songsById = mergedSongs.associateBy { it.id }
        val songsByFingerprint = mergedSongs.associateBy { "${it.title.trim().lowercase()}_${it.artist.trim().lowercase()}" }
        // Keyed by the lowercased decoded file name taken from the media URL. A later song with
        // the same name replaces an earlier one.
        val songsByFileName = mergedSongs.mapNotNull { song ->
            val name = PersistentStorageManager.extractDecodedFileName(song.mediaUrl)
            if (name.isNotBlank()) name.lowercase() to song else null
        }.toMap()

        // Replace mode starts from empty maps, so existing custom playlists that are not in the
        // backup are dropped.
        val currentPlaylists = if (replaceExisting) mutableMapOf() else _customPlaylists.value.associateBy { it.id }.toMutableMap()
        val currentPlaylistsByName = if (replaceExisting) mutableMapOf() else _customPlaylists.value.associateBy { it.title.trim().lowercase() }.toMutableMap()

        // Backup playlists that hold any trial song copy or id are skipped whole.
        val restoredPls = restoredPlaylists
            .filter { pl ->
                pl.songs.none { isTrialSong(it) } &&
                    pl.songIds.none { isTrialSongId(it) }
            }
        for (pl in restoredPls) {
            val existingById = currentPlaylists[pl.id]
            val existingByName = if (!replaceExisting) currentPlaylistsByName[pl.title.trim().lowercase()] else null
            
            // Songs are resolved first from songIds through idMap. Only if none resolve are the
            // embedded copies tried, by id, then fingerprint, then file name. Example: a playlist
            // whose songIds point to songs that are absent but whose copies match by title and
            // artist still gets those songs.
            val nextSongs = pl.songIds.mapNotNull { ogId ->
                val mappedId = idMap[ogId] ?: ogId
                songsById[mappedId] ?: songsById[ogId]
            }.ifEmpty {
                pl.songs.mapNotNull { og ->
                    val mappedId = idMap[og.id] ?: og.id
                    val decodedFileName = PersistentStorageManager.extractDecodedFileName(og.mediaUrl).lowercase()
                    songsById[mappedId]
                        ?: songsByFingerprint["${og.title.trim().lowercase()}_${og.artist.trim().lowercase()}"]
                        ?: songsByFileName[decodedFileName]
                }
            }.distinctBy { it.id }
            
            // nextIds follows the order of nextSongs.
            val nextIds = if (nextSongs.isNotEmpty()) {
                nextSongs.map { it.id }.distinct()
            } else {
                pl.songIds.map { idMap[it] ?: it }.filter { songsById.containsKey(it) }.distinct()
            }
            
            // In merge mode, an existing playlist with the same id, or else the same trimmed
            // lowercase title, is overwritten under its own id; otherwise the backup id is used.
            // Example: a backup "Road Trip" replaces a library "road trip" in place.
            val targetId = existingById?.id ?: existingByName?.id ?: pl.id
            // A blank creator becomes "You", and the cover URI is rewritten for this device.
            currentPlaylists[targetId] = pl.copy(
                id = targetId,
                coverArtUrl = PersistentStorageManager.resolveRestoredFileUri(context, pl.coverArtUrl),
                songIds = nextIds,
                songs = nextSongs,
                creator = pl.creator.ifBlank { "You" }
            )
        }
        // Order follows insertion into the map: in merge mode, existing playlists come first, then
        // new ones.
        _customPlaylists.value = currentPlaylists.values.toList()

        val mappedCreated = restoredCreatedArtists
        val mappedImages = restoredArtistImages.mapValues { (_, url) ->
            PersistentStorageManager.resolveRestoredFileUri(context, url)
        }

        // Replace mode clears initial images so that getArtists recomputes them from the restored
        // songs.
        if (replaceExisting) {
            _createdArtistsState.value = mappedCreated
            _initialArtistImagesState.value = emptyMap()
            _artistImagesState.value = mappedImages
        } else {
            // MERGE
            if (mappedCreated.isNotEmpty()) {
                _createdArtistsState.value = _createdArtistsState.value + mappedCreated
            }
            if (mappedImages.isNotEmpty()) {
                // Drop initial images for artists that get a restored custom image before applying the restored images
                _initialArtistImagesState.value = _initialArtistImagesState.value - mappedImages.keys
                _artistImagesState.value = _artistImagesState.value + mappedImages
            }
        }

        // Uses the same name parsing as initialize; unknown names are dropped.
        val restoredSortTypes = restoredPlaylistSortTypes.mapNotNull { (id, typeName) ->
            try {
                id to PlaylistSortType.valueOf(typeName)
            } catch (e: Exception) {
                null
            }
        }.toMap()

        _playlistSortTypesState.value = if (replaceExisting) {
            restoredSortTypes
        } else {
            _playlistSortTypesState.value + restoredSortTypes
        }

        // Every stored mode is reapplied, including ones already in effect, because playlist
        // contents just changed.
        _playlistSortTypesState.value.forEach { (id, type) ->
            sortPlaylistInternal(id, type)
        }

        if (replaceExisting) {
            // Replace mode: recent playlist ids are deduplicated and capped but not checked
            // against playlists. Recent song ids are remapped through idMap and kept only if the
            // song exists in the merged library.
            _recentPlaylistIdsState.value = restoredRecentPlaylistIds.distinct().take(12)
            _recentSongIdsState.value = restoredRecentSongIds
                .map { idMap[it] ?: it }
                .filter { id -> !isTrialSongId(id) && songsById.containsKey(id) }
                .distinct()
                .take(20)
        } else {
            if (restoredRecentPlaylistIds.isNotEmpty()) {
                // Incoming entries go first, so restored recents rank above current ones before
                // the cap is applied.
                _recentPlaylistIdsState.value = (restoredRecentPlaylistIds + _recentPlaylistIdsState.value)
                    .distinct()
                    .take(12)
            }
            if (restoredRecentSongIds.isNotEmpty()) {
                // Remapped through idMap and stripped of trial ids before merging.
                val validIncoming = restoredRecentSongIds
                    .map { idMap[it] ?: it }
                    .filterNot { isTrialSongId(it) }
                _recentSongIdsState.value = (validIncoming + _recentSongIdsState.value)
                    .distinct()
                    .take(20)
            }
        }

        // Called for its side effect of filling initial artist images from the restored songs.
        getArtists()
        com.brivonor.music.playback.PlaybackManager.filterDeletedSongsFromQueue()
        com.brivonor.music.playback.PlaybackManager.refreshCurrentSongFromRepository()

        // Orphan cleanup is skipped, so no media files are cleaned up as part of a restore.
        saveToDisk(context, cleanupOrphans = false)
    }

    /**
     * Checks the embedded song copies, not songIds.
     */
    fun isSongInAnyCustomPlaylist(songId: String): Boolean {
        return _customPlaylists.value.any { pl -> pl.songs.any { it.id == songId } }
    }

    /**
     * Replaces a playlist's contents with the given ids in that order. Ids that are trial, unknown
     * to getSongById, or resolve to trial songs are dropped. getSongById also searches playlist
     * copies and suggestions, so songs outside the library can be included. The playlist is then
     * marked MANUAL so reapplied sorting keeps this order. An unknown playlistId changes no
     * playlist but still records MANUAL for it.
     */
    fun setPlaylistSongs(playlistId: String, songIds: List<String>) {
        val resolvedSongs = songIds
            .filterNot { isTrialSongId(it) }
            .mapNotNull { getSongById(it) }
            .filterNot { isTrialSong(it) }
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(songIds = resolvedSongs.map { it.id }, songs = resolvedSongs)
            } else pl
        }
        _playlistSortTypesState.value = _playlistSortTypesState.value + (playlistId to PlaylistSortType.MANUAL)
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Reorders one playlist without recording the mode. MANUAL rebuilds songs in songIds order,
     * dropping ids that have no copy, and it acts only on custom playlists. Other modes sort by
     * title or artist; "liked_songs" reorders the liked songs inside the master library.
     */
    private fun sortPlaylistInternal(playlistId: String, sortType: PlaylistSortType) {
        if (sortType == PlaylistSortType.MANUAL) {
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                if (pl.id == playlistId) {
                    // Example: songIds [b, a] with songs [a, b] gives songs [b, a].
                    val songMap = pl.songs.associateBy { it.id }
                    val orderedSongs = pl.songIds.mapNotNull { songMap[it] }
                    pl.copy(songs = orderedSongs)
                } else pl
            }
            return
        }

        // Each mode picks its key here, and sortSongsFn decides the direction. Because String
        // order is case-sensitive, "apple" sorts after "Zebra".
        val comparator: (Song) -> String = when (sortType) {
            PlaylistSortType.TITLE_ASC -> { s -> s.title }
            PlaylistSortType.TITLE_DESC -> { s -> s.title }
            PlaylistSortType.ARTIST_ASC -> { s -> s.artist }
            PlaylistSortType.ARTIST_DESC -> { s -> s.artist }
            else -> { s -> s.title }
        }

        // sortedBy and sortedByDescending are stable, so songs with equal keys keep their current
        // relative order.
        val sortSongsFn: (List<Song>) -> List<Song> = { list ->
            when (sortType) {
                PlaylistSortType.TITLE_ASC -> list.sortedBy(comparator)
                PlaylistSortType.TITLE_DESC -> list.sortedByDescending(comparator)
                PlaylistSortType.ARTIST_ASC -> list.sortedBy(comparator)
                PlaylistSortType.ARTIST_DESC -> list.sortedByDescending(comparator)
                else -> list
            }
        }

        // Liked songs are sorted and moved to the front of the library, with the rest following in
        // their old order. Example: library [u1, L2, L1], where L1 and L2 are liked and L1's title
        // sorts first under TITLE_ASC, becomes [L1, L2, u1].
        if (playlistId == "liked_songs") {
            val likedSongs = _songs.value.filter { it.isLiked }
            val sortedLiked = sortSongsFn(likedSongs)
            val likedIdsSet = sortedLiked.map { it.id }.toSet()
            val unlikedSongs = _songs.value.filter { it.id !in likedIdsSet }
            _songs.value = sortedLiked + unlikedSongs
        } else {
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                if (pl.id == playlistId) {
                    val sortedSongs = sortSongsFn(pl.songs)
                    // songIds is rewritten to match, so a later MANUAL pass reproduces this order.
                    pl.copy(songs = sortedSongs, songIds = sortedSongs.map { it.id })
                } else pl
            }
            _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
                if (pl.id == playlistId) {
                    val sortedSongs = sortSongsFn(pl.songs)
                    pl.copy(songs = sortedSongs, songIds = sortedSongs.map { it.id })
                } else pl
            }
        }
    }

    /**
     * The mode is recorded before sorting, so the saved mode and the reapplication at the next
     * start agree.
     */
    fun sortPlaylist(playlistId: String, sortType: PlaylistSortType) {
        _playlistSortTypesState.value = _playlistSortTypesState.value + (playlistId to sortType)
        sortPlaylistInternal(playlistId, sortType)
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Swaps two positions. For "liked_songs", the indices refer to liked songs in library order.
     * For any other id, custom and featured playlists with that id are swapped and marked MANUAL.
     * Out-of-range indices leave the list unchanged, though the save still runs. Example: [a, b,
     * c] swapped at 0 and 2 gives [c, b, a].
     */
    fun swapPlaylistSongs(playlistId: String, fromIndex: Int, toIndex: Int) {
        if (playlistId == "liked_songs") {
            val likedSongs = _songs.value.filter { it.isLiked }.toMutableList()
            if (fromIndex in likedSongs.indices && toIndex in likedSongs.indices) {
                val temp = likedSongs[fromIndex]
                likedSongs[fromIndex] = likedSongs[toIndex]
                likedSongs[toIndex] = temp
                // The swapped liked block goes to the front. Example: library [u1, L1, L2] swapped
                // at 0 and 1 becomes [L2, L1, u1].
                val likedIdsSet = likedSongs.map { it.id }.toSet()
                val unlikedSongs = _songs.value.filter { it.id !in likedIdsSet }
                _songs.value = likedSongs + unlikedSongs
            }
        } else {
            _customPlaylists.value = _customPlaylists.value.map { pl ->
                if (pl.id == playlistId) {
                    if (fromIndex in pl.songs.indices && toIndex in pl.songs.indices) {
                        val newList = pl.songs.toMutableList()
                        val first = newList[fromIndex]
                        newList[fromIndex] = newList[toIndex]
                        newList[toIndex] = first
                        pl.copy(songs = newList, songIds = newList.map { it.id })
                    } else pl
                } else pl
            }
            _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
                if (pl.id == playlistId) {
                    if (fromIndex in pl.songs.indices && toIndex in pl.songs.indices) {
                        val newList = pl.songs.toMutableList()
                        val first = newList[fromIndex]
                        newList[fromIndex] = newList[toIndex]
                        newList[toIndex] = first
                        pl.copy(songs = newList, songIds = newList.map { it.id })
                    } else pl
                } else pl
            }
            _playlistSortTypesState.value = _playlistSortTypesState.value + (playlistId to PlaylistSortType.MANUAL)
        }
        appContext?.let { saveToDisk(it) }
    }

    /**
     * The id embeds System.currentTimeMillis(). The title is stored as given, neither trimmed nor
     * checked for blank, and the created playlist is returned.
     */
    fun createPlaylist(title: String): Playlist {
        val newPl = Playlist(
            id = "custom_pl_${System.currentTimeMillis()}",
            title = title,
            description = "Custom playlist created by you.",
            coverArtUrl = "",
            songIds = emptyList(),
            songs = emptyList(),
            creator = "You"
        )
        // Appended at the end of the custom list.
        _customPlaylists.value = _customPlaylists.value + newPl
        appContext?.let { saveToDisk(it) }
        return newPl
    }

    /**
     * An unknown id only causes a save. The playlist's sort-mode entry stays in the map.
     */
    fun deletePlaylist(playlistId: String) {
        _customPlaylists.value = _customPlaylists.value.filter { it.id != playlistId }
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Appends the song if no copy with its id is present; trial songs and songs already present
     * are ignored. The song is not added to the library, so it exists only as this copy.
     */
    fun addSongToPlaylist(playlistId: String, song: Song) {
        if (isTrialSong(song)) return
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                if (pl.songs.none { it.id == song.id }) {
                    pl.copy(
                        songIds = (pl.songIds + song.id).distinct(),
                        songs = pl.songs + song
                    )
                } else pl
            } else pl
        }
        appContext?.let { saveToDisk(it) }
    }

    // Sync a library track with the selected playlists: add it to the selected ones, remove it from the rest
    fun addSongToMultiplePlaylists(playlistIds: Set<String>, song: Song) {
        // Playlists in playlistIds gain the song if it is missing, and every other custom playlist
        // loses it. An empty set therefore removes the song from all custom playlists.
        if (isTrialSong(song)) return
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (playlistIds.contains(pl.id)) {
                if (pl.songs.none { it.id == song.id }) {
                    pl.copy(
                        songIds = (pl.songIds + song.id).distinct(),
                        songs = pl.songs + song
                    )
                } else pl
            } else {
                // Auto-remove unchecked tracks gracefully
                if (pl.songs.any { it.id == song.id }) {
                    pl.copy(
                        songIds = pl.songIds.filter { it != song.id },
                        songs = pl.songs.filter { it.id != song.id }
                    )
                } else pl
            }
        }
        appContext?.let { saveToDisk(it) }
    }

    // Removes a song from the library, all playlists and the initial artist images
    fun deleteSongCompletely(songId: String) {
        // Captured before removal so that its cover can be matched against initial artist images.
        val deletedSong = _songs.value.find { it.id == songId }
        // Delete from master song registry
        _songs.value = _songs.value.filter { it.id != songId }
        
        // Remove from custom playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songs = pl.songs.filter { it.id != songId },
                songIds = pl.songIds.filter { it != songId }
            )
        }

        // Remove from featured/suggested playlists
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            pl.copy(
                songs = pl.songs.filter { it.id != songId },
                songIds = pl.songIds.filter { it != songId }
            )
        }

        // Drop initial artist images that point to the deleted song's cover
        if (deletedSong != null && deletedSong.coverArtUrl.isNotBlank()) {
            val coverToDelete = deletedSong.coverArtUrl
            // Any initial image equal to that cover is dropped, for every artist, and getArtists
            // picks a new one on its next run.
            _initialArtistImagesState.value = _initialArtistImagesState.value.filterValues { it != coverToDelete }
        }

        // Playback is told after the state changes, so it sees the song already gone.
        com.brivonor.music.playback.PlaybackManager.onSongDeleted(songId)
        // Full save also cleans up orphaned media files
        appContext?.let { ctx ->
            saveToDisk(ctx, cleanupOrphans = true)
        }
    }

    /**
     * Removes trial/temporary tracks from the catalog and custom playlists and erases saved artist suggestions.
     */
    fun eraseArtistTrialSuggestions() {
        // Library songs are dropped by the full isTrialSong test. In playlists, copies and ids are
        // filtered separately, by the song test and the prefix test.
        _songs.value = _songs.value.filterNot { isTrialSong(it) }

        // Also filter out from custom playlists
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songs = pl.songs.filterNot { isTrialSong(it) },
                songIds = pl.songIds.filterNot { isTrialSongId(it) }
            )
        }

        // The stored suggestions and the catalog are both erased or written only when a context
        // exists.
        appContext?.let { ctx ->
            ArtistSuggestionsManager.eraseSavedArtistSuggestions(ctx)
            saveToDisk(ctx)
        }

        // Runs last, so the queue drops tracks that are no longer in the catalog.
        com.brivonor.music.playback.PlaybackManager.filterDeletedSongsFromQueue()
    }

    /**
     * A blank title keeps the old one, but description and cover are always replaced, so passing
     * "" clears them. The same edit applies to custom and featured playlists with that id.
     */
    fun updatePlaylist(playlistId: String, newTitle: String, newDescription: String, newCoverArtUrl: String) {
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    title = newTitle.ifBlank { pl.title },
                    description = newDescription,
                    coverArtUrl = newCoverArtUrl
                )
            } else pl
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    title = newTitle.ifBlank { pl.title },
                    description = newDescription,
                    coverArtUrl = newCoverArtUrl
                )
            } else pl
        }
        
        // Full save also cleans up media files no longer referenced (e.g. a replaced cover)
        appContext?.let { saveToDisk(it, cleanupOrphans = true) }
    }

    fun removeSongFromPlaylist(playlistId: String, songId: String) {
        // Removing from Liked Songs means unliking, which updates every copy. This path does not
        // touch the queue.
        if (playlistId == "liked_songs") {
            toggleLikeSong(songId)
            return
        }
        _customPlaylists.value = _customPlaylists.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songs = pl.songs.filter { it.id != songId },
                    songIds = pl.songIds.filter { it != songId }
                )
            } else pl
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            if (pl.id == playlistId) {
                pl.copy(
                    songs = pl.songs.filter { it.id != songId },
                    songIds = pl.songIds.filter { it != songId }
                )
            } else pl
        }

        // Drop the song from the queue if it is playing from this playlist
        com.brivonor.music.playback.PlaybackManager.removeSongFromQueueIfSourceMatches(playlistId, songId)
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Builds the Uncategorized playlist fresh on each call from library songs that are unliked and
     * not in any custom or featured playlist's copies. It is never stored, which is why initialize
     * strips any stored "pl_local". The returned order is Uncategorized, then custom, then
     * featured.
     */
    fun getAllPlaylists(): List<Playlist> {
        val featuredSongIds = _featuredPlaylistsState.value.flatMap { it.songs }.map { it.id }.toSet()
        val customSongIds = _customPlaylists.value.flatMap { it.songs }.map { it.id }.toSet()
        
        val uncategorizedSongs = _songs.value.filter { 
            !it.isLiked && it.id !in featuredSongIds && it.id !in customSongIds 
        }
        // Its cover is "local_folder", the same marker getArtists skips when choosing artist
        // covers.
        val uncategorizedPlaylist = Playlist(
            id = "pl_local",
            title = "Uncategorized",
            description = "Songs that are not liked and not in any playlist.",
            coverArtUrl = "local_folder",
            songIds = uncategorizedSongs.map { it.id },
            songs = uncategorizedSongs,
            creator = "System"
        )
        
        return listOf(uncategorizedPlaylist) + _customPlaylists.value + _featuredPlaylistsState.value
    }

    /**
     * Flips the like state based on the passed song's isLiked, not the stored one. A song not yet
     * in the library is appended to it with the new state. Copies in custom and featured playlists
     * get the same value.
     */
    fun toggleLikeSong(song: Song) {
        // Add the liked track to the library if it isn't there yet
        val exists = _songs.value.any { it.id == song.id }
        // Example: a song passed with isLiked = false becomes liked everywhere.
        val isLiking = !song.isLiked
        
        if (exists) {
            _songs.value = _songs.value.map { s ->
                if (s.id == song.id) s.copy(isLiked = isLiking) else s
            }
        } else {
            _songs.value = _songs.value + song.copy(isLiked = isLiking)
        }

        _customPlaylists.value = _customPlaylists.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == song.id) s.copy(isLiked = isLiking) else s
                }
            )
        }
        _featuredPlaylistsState.value = _featuredPlaylistsState.value.map { pl ->
            pl.copy(
                songs = pl.songs.map { s ->
                    if (s.id == song.id) s.copy(isLiked = isLiking) else s
                }
            )
        }
        com.brivonor.music.playback.PlaybackManager.refreshCurrentSongFromRepository()
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Looks the song up with getSongById, which also finds copies outside the library, then
     * delegates. The found copy's isLiked decides the direction.
     */
    fun toggleLikeSong(songId: String) {
        val currentSong = getSongById(songId)
        if (currentSong != null) {
            toggleLikeSong(currentSong)
        } else {
            // Song isn't known in our local state, just flip state for master list
            _songs.value = _songs.value.map { s ->
                if (s.id == songId) s.copy(isLiked = !s.isLiked) else s
            }
            com.brivonor.music.playback.PlaybackManager.refreshCurrentSongFromRepository()
            appContext?.let { saveToDisk(it) }
        }
    }

    /**
     * False for unknown or blank ids.
     */
    fun isSongLiked(songId: String): Boolean = getSongById(songId)?.isLiked == true

    // Sets the song's like state through toggleLikeSong, which is called only when the state differs.
    fun updateSongLikeCount(songId: String, isLiked: Boolean) {
        if (isSongLiked(songId) != isLiked) toggleLikeSong(songId)
    }

    fun isPlaylistFollowed(playlistId: String): Boolean = _followedPlaylistIdsState.value.contains(playlistId)

    /**
     * Flips membership and writes the whole set to preferences with apply; it does not call
     * saveToDisk. Before initialize, the change is held in memory only.
     */
    fun togglePlaylistFollow(playlistId: String) {
        _followedPlaylistIdsState.value = if (isPlaylistFollowed(playlistId)) _followedPlaylistIdsState.value - playlistId else _followedPlaylistIdsState.value + playlistId
        appContext?.getSharedPreferences("brivonor_prefs", Context.MODE_PRIVATE)?.edit()?.putStringSet("followed_playlist_ids", _followedPlaylistIdsState.value)?.apply()
    }

    // Hiding a song takes it out of the library and every playlist, as deleting it does.
    fun excludeSong(songId: String) = deleteSongCompletely(songId)

    /**
     * Returned in library order, which sortPlaylistInternal and swapPlaylistSongs use to hold the
     * Liked Songs order.
     */
    fun getLikedSongs(): List<Song> {
        return _songs.value.filter { it.isLiked }
    }

    /**
     * Search order is library, custom playlist copies, featured copies, then suggested artists'
     * songs. The first match wins, so the library version is preferred over playlist copies.
     */
    fun getSongById(id: String): Song? {
        if (id.isBlank()) return null
        val inMaster = _songs.value.find { it.id == id }
        if (inMaster != null) return inMaster
        
        val inCustom = _customPlaylists.value.flatMap { it.songs }.find { it.id == id }
        if (inCustom != null) return inCustom

        val inFeatured = _featuredPlaylistsState.value.flatMap { it.songs }.find { it.id == id }
        if (inFeatured != null) return inFeatured

        val inSuggestions = ArtistSuggestionsManager.suggestedArtistsState.value.values.flatMap { it.songs }.find { it.id == id }
        return inSuggestions
    }

    /**
     * Resolves ids in order. "liked_songs" and "pl_local" are built on demand, "popular_" ids map
     * to a suggested artist, "artist_" ids map to a derived artist, and any other id goes to the
     * playlists from getAllPlaylists.
     */
    fun getPlaylistById(id: String): Playlist? {
        if (id == "liked_songs") {
            val likedSongs = getLikedSongs()
            return Playlist(
                id = "liked_songs",
                title = "Liked Songs",
                description = "Your favorite tracks",
                coverArtUrl = "",
                songIds = likedSongs.map { it.id },
                songs = likedSongs,
                creator = "You"
            )
        }
        if (id == "pl_local") {
            return getAllPlaylists().find { it.id == "pl_local" }
        }
        // Four id forms are accepted. Example: for a suggested artist named "The Band",
        // "popular_artist_The_Band" matches through the slug form.
        if (id.startsWith("popular_")) {
            val cleanedId = id.removePrefix("popular_")
            // Match the suggested artist by any of its id forms
            val suggestedArtist = com.brivonor.music.data.manager.ArtistSuggestionsManager.suggestedArtistsState.value.values.find { artist ->
                artist.id == cleanedId || 
                artist.id == id ||
                "popular_" + artist.id == id ||
                "artist_" + artist.name.replace(Regex("[^a-zA-Z0-9_-]"), "_") == cleanedId
            }
            if (suggestedArtist != null) {
                // Only suggested songs that isTrialSong flags are kept in this view.
                val activeTrialSongs = com.brivonor.music.data.manager.ArtistSuggestionsManager
                    .getSuggestedSongsForArtist(suggestedArtist.name)
                    .filter { isTrialSong(it) }
                return Playlist(
                    id = id, // Preserve the ID passed in so the playlist screen can match it!
                    title = suggestedArtist.name,
                    description = "Popular Artist Discography",
                    coverArtUrl = suggestedArtist.imageUrl,
                    songIds = activeTrialSongs.map { it.id },
                    songs = activeTrialSongs,
                    creator = "Popular Artist"
                )
            }
            // An unmatched "popular_" id returns null without trying the other lookups.
            return null
        }
        // Computes all artists, with their side effect on initial images, to find one id. An
        // unknown artist id falls through to the general lookup below.
        if (id.startsWith("artist_")) {
            val artists = getArtists()
            val artist = artists.find { it.id == id }
            if (artist != null) {
                // The "Unknown Artist" bucket gets an empty description.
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
        // General case: the Uncategorized list, then custom playlists, then featured playlists.
        return getAllPlaylists().find { it.id == id } 
            ?: _featuredPlaylistsState.value.find { it.id == id }
    }
}
