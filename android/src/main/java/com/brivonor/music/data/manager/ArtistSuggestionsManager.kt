/*
 * Keeps the in-memory suggestion state (artists keyed by normalized name, featured mixes, removed
 * song IDs) and mirrors every change to the persistent suggestions cache. State enters through
 * loadCache on first init, or through setLiveSuggestions after a live fetch, and then changes
 * through add, remove, clear and erase calls, each of which ends by calling persistCache. Artist
 * keys are always the name lowercased and trimmed, so "  Adele " and "adele" share one entry.
 * popularArtistKeys and defaultPopularSongs are rebuilt alongside the artist map and give popular
 * artists a fixed list of up to five default songs that removals leave in place.
 */
package com.brivonor.music.data.manager

import android.content.Context
import com.brivonor.music.data.model.Artist
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.playback.PlaybackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Dedicated Manager for Artist Suggestions and Featured Mixes.
 * Handles state, removal of songs, caching, and background refreshes.
 */
object ArtistSuggestionsManager {

    /**
     * Map from normalized artist key to Artist; replaced wholesale on load, refresh and erase, and
     * edited per key by the add and remove methods.
     */
    private val _suggestedArtistsState = MutableStateFlow<Map<String, Artist>>(emptyMap())
    val suggestedArtistsState: StateFlow<Map<String, Artist>> = _suggestedArtistsState.asStateFlow()

    private val _featuredMixesState = MutableStateFlow<List<Playlist>>(emptyList())
    val featuredMixesState: StateFlow<List<Playlist>> = _featuredMixesState.asStateFlow()

    /** Shared removed-song IDs state. */
    private val _removedSongIdsState = MutableStateFlow<Set<String>>(emptySet())
    /**
     * IDs hidden from suggestions. They are excluded from later additions and fetches, and stay
     * set until an erase or cache clear.
     */
    val removedSongIdsState: StateFlow<Set<String>> = _removedSongIdsState.asStateFlow()

    /**
     * Guards init so the disk cache is read once; clearAndDeleteCache resets it so the next init
     * reads again.
     */
    private var isInitialized = false
    /**
     * Wall-clock time of the last live refresh, taken from the cache on load; 0 means there is no
     * cached data, which makes hasValidCache fail.
     */
    private var cacheTimestampMs: Long = 0L

    /** Tracks artists that the user has explicitly expanded. */
    private val expandedArtistKeys = mutableSetOf<String>()

    /** Tracks which artist keys are "popular artists". */
    private val popularArtistKeys = mutableSetOf<String>()

    /**
     * Background scope for topUpPopularArtistsToFive; its jobs are not tied to any caller and keep
     * running after the method returns.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Rebuilds all in-memory state from disk, so anything held in memory before the call is
     * replaced. popularArtistKeys and defaultPopularSongs are cleared first and refilled while
     * each cached artist is cleaned.
     */
    fun loadCache(context: Context) {
        val cached = PersistentStorageManager.loadSuggestionsCache(context)
        if (cached != null) {
            cacheTimestampMs = cached.timestampMs

            popularArtistKeys.clear()
            defaultPopularSongs.clear()
            var needsPersist = false
            // Each cached artist is stored under its normalized key; if two cached names normalize
            // to the same key, the later one wins.
            val cleanedArtists = cached.artists.associate { artist ->
                    val key = artist.name.lowercase().trim()
                    // Only songs whose ID starts with "online_" survive, and each song's artist
                    // field is replaced by the resolved value before the list goes through
                    // deduplicateTrialSongs.
                    val cleanSongs = artist.songs.filter { it.id.startsWith("online_") }.map { song ->
                        val resolvedArtist = OnlineMusicManager.resolveActualTrackArtists(
                            rawTrackArtist = song.artist,
                            trackTitle = song.title,
                            collectionName = song.album,
                            fallbackArtist = song.artist
                        )
                        song.copy(artist = resolvedArtist)
                    }
                    val finalSongs = OnlineMusicManager.deduplicateTrialSongs(cleanSongs, true, artist.name)
                    // The count is compared with the raw cached list, so dropping non-online songs
                    // also counts as a change and causes a rewrite of the cache below.
                    if (finalSongs.size != artist.songs.size) {
                        needsPersist = true
                    }
                    
                    val isRssSuggestion = artist.songs.any { it.id.startsWith("online_rss_") }
                    // With five or more cached artists every artist counts as popular. Example: a
                    // cache of 6 artists turns id "artist_x" into "popular_artist_x" and records
                    // its first five songs as defaults.
                    val forcePopular = isRssSuggestion || artist.id.startsWith("popular_") || cached.artists.size >= 5
                    val newId = if (forcePopular && !artist.id.startsWith("popular_")) "popular_${artist.id}" else artist.id
                    
                    if (forcePopular) {
                        popularArtistKeys.add(key)
                        defaultPopularSongs[key] = finalSongs.take(5)
                    }
                    key to artist.copy(id = newId, songs = finalSongs)
                }
            // Mixes are cleaned with the flag set to false and no artist name, and songIds is
            // rebuilt from the cleaned songs so the two fields stay aligned.
            val cleanedMixes = cached.mixes.map { mix ->
                val cleanMixSongs = OnlineMusicManager.deduplicateTrialSongs(mix.songs, false)
                if (cleanMixSongs.size != mix.songs.size) {
                    needsPersist = true
                }
                mix.copy(songIds = cleanMixSongs.map { it.id }, songs = cleanMixSongs)
            }
            _suggestedArtistsState.value = cleanedArtists
            _featuredMixesState.value = cleanedMixes
            _removedSongIdsState.value = cached.removedSongIds
            // Writes back only when cleaning changed a song count, so a cache that is already
            // clean is not rewritten on every start.
            if (needsPersist) persistCache(context)
            
            // Top up popular artists to 5 if they were loaded from cache with less than 5 songs
            val incompletePopulars = cleanedArtists.filter { (key, artist) ->
                popularArtistKeys.contains(key) && artist.songs.size < 5
            }
            // The top-up runs asynchronously and only when the network is reachable; without it,
            // short popular lists stay short until a later load or erase.
            if (incompletePopulars.isNotEmpty()) {
                if (CloudBackupManager.isNetworkAvailable(context)) {
                    topUpPopularArtistsToFive(context, incompletePopulars)
                }
            }
            
        } else {
            // No cache on disk: everything is reset so earlier state cannot leak into a fresh
            // start.
            _suggestedArtistsState.value = emptyMap()
            _featuredMixesState.value = emptyList()
            _removedSongIdsState.value = emptySet()
            cacheTimestampMs = 0L
            popularArtistKeys.clear()
            defaultPopularSongs.clear()
        }
    }

    /**
     * Entry point used by most mutating methods; it is idempotent until clearAndDeleteCache resets
     * the flag.
     */
    fun init(context: Context) {
        if (isInitialized) return
        loadCache(context)
        isInitialized = true
    }


    /**
     * Returns true if cached data exists and is still fresh for the current frequency setting.
     *
     * @param refreshIntervalHours Configured refresh interval.
     */
    fun hasValidCache(context: Context, refreshIntervalHours: Int): Boolean {
        // The cache is valid only when at least one popular artist (by ID prefix or an
        // "online_rss_" song) and at least one mix exist, and the refresh timestamp is younger
        // than the interval.
        init(context)
        val hasPopularArtistsInCache = _suggestedArtistsState.value.values.any { 
            it.id.startsWith("popular_") || it.songs.any { s -> s.id.startsWith("online_rss_") }
        }
        if (!hasPopularArtistsInCache || _featuredMixesState.value.isEmpty()) return false
        val elapsedMs = System.currentTimeMillis() - cacheTimestampMs
        // The 60L literal makes the product Long. Example: 6 hours gives 21,600,000 ms, so a
        // timestamp 5 hours old is still valid and a timestamp of 0 never is.
        val intervalMs = refreshIntervalHours * 60L * 60L * 1000L
        return elapsedMs < intervalMs
    }

    /**
     * Returns true if the user has already explicitly expanded/shown more songs for this artist.
     */
    fun hasBeenExpanded(artistName: String): Boolean {
        // Same normalization as the artist map, so expansion state matches regardless of case or
        // surrounding spaces; expansion state lives only in memory and is not persisted.
        val key = artistName.lowercase().trim()
        return key in expandedArtistKeys
    }

    /**
     * Mark an artist as expanded by the user (clicked Expand or See More).
     */
    fun markExpanded(artistName: String) {
        val key = artistName.lowercase().trim()
        expandedArtistKeys.add(key)
    }

    /**
     * Returns the artist's online songs minus the removed IDs, passed through
     * deduplicateTrialSongs; an unknown artist gives an empty list.
     */
    fun getSuggestedSongsForArtist(artistName: String): List<Song> {
        val key = artistName.lowercase().trim()
        val artist = _suggestedArtistsState.value[key] ?: return emptyList()
        val removed = _removedSongIdsState.value
        return artist.songs.filter { it.id !in removed && it.id.startsWith("online_") }
            .let { OnlineMusicManager.deduplicateTrialSongs(it, true, artistName) }
    }

    /**
     * Returns ALL cached online songs for an artist (including removed ones),
     * combined with the default popular songs and distinct by ID.
     */
    fun getAllCachedSongsForArtist(artistName: String): List<Song> {
        val key = artistName.lowercase().trim()
        val artistSongs = _suggestedArtistsState.value[key]?.songs ?: emptyList()
        val defaultSongs = defaultPopularSongs[key] ?: emptyList()
        // Default songs are included even if they were removed, and distinctBy keeps the first
        // copy, so the artist list's version wins over the default one.
        val allOnline = (artistSongs + defaultSongs).filter { it.id.startsWith("online_") }
        return allOnline.distinctBy { it.id }
    }

    /**
     * Returns ALL song IDs that must be excluded when fetching new songs for an artist:
     * - IDs from the artist's current song list
     * - IDs from default popular songs
     * - all removedSongIds
     */
    fun getExcludedIdsForArtist(artistName: String): Set<String> {
        // Removed IDs are global, so IDs removed under other artists are excluded here too.
        val key = artistName.lowercase().trim()
        val ids = mutableSetOf<String>()
        _suggestedArtistsState.value[key]?.songs?.forEach { ids.add(it.id) }
        defaultPopularSongs[key]?.forEach { ids.add(it.id) }
        ids.addAll(_removedSongIdsState.value)
        return ids
    }

    /**
     * Merges newly fetched songs into an artist's suggestions, creating the artist if it is
     * missing. Blank names or empty input return before init or any write.
     */
    fun addSuggestedSongsForArtist(context: Context, artistName: String, coverArtUrl: String, newSongs: List<Song>) {
        if (artistName.isBlank() || newSongs.isEmpty()) return
        init(context)

        val key = artistName.lowercase().trim()
        val currentArtist = _suggestedArtistsState.value[key]
        val existingSongs = currentArtist?.songs?.filter { it.id.startsWith("online_") } ?: emptyList()
        
        val existingIds = existingSongs.map { it.id }.toSet()
        val removed = _removedSongIdsState.value

        // A new song is kept only if it is online, not already listed and not removed; if none
        // remain, nothing is stored or persisted.
        val deduplicatedNew = newSongs.filter {
            it.id.startsWith("online_") && it.id !in existingIds && it.id !in removed
        }

        if (deduplicatedNew.isEmpty()) return

        val updatedSongsInitial = existingSongs + deduplicatedNew
        val updatedSongs = OnlineMusicManager.deduplicateTrialSongs(updatedSongsInitial, true, artistName)

        // Defaults for a popular artist are filled in only while fewer than five exist, so once
        // full they stay fixed while later additions grow the visible list.
        if (popularArtistKeys.contains(key)) {
            val existingDefaults = defaultPopularSongs[key]
            if ((existingDefaults?.size ?: 0) < 5) {
                defaultPopularSongs[key] = updatedSongs.take(5)
            }
        }

        // A new artist gets an ID built from its name. Example: "AC/DC Band" becomes
        // "artist_AC_DC_Band". An existing ID is kept, and a blank cover URL falls back to the
        // previous image.
        val updatedArtist = Artist(
            id = currentArtist?.id ?: "artist_${artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")}",
            name = artistName,
            imageUrl = coverArtUrl.takeIf { it.isNotBlank() } ?: currentArtist?.imageUrl ?: "",
            songs = updatedSongs
        )

        _suggestedArtistsState.update { current ->
            current + (key to updatedArtist)
        }

        persistCache(context)
    }

    /**
     * Removes a song from the artist's suggestions and adds it to removedSongIds.
     * Songs that belong to the artist's default popular songs stay in the list.
     */
    fun removeSuggestedSong(context: Context, artistName: String, songId: String) {
        init(context)
        // The ID is recorded as removed and playback is notified even when the artist key is
        // unknown, and the cache is still persisted.
        _removedSongIdsState.update { it + songId }
        PlaybackManager.onSongDeleted(songId)

        val key = artistName.lowercase().trim()
        val currentArtist = _suggestedArtistsState.value[key]
        if (currentArtist != null) {
            val removedDefaultIds = defaultPopularSongs[key]?.map { it.id }?.toSet() ?: emptySet()
            val updatedArtist = currentArtist.copy(songs = currentArtist.songs.filter { it.id != songId || it.id in removedDefaultIds })
            _suggestedArtistsState.update { current ->
                current + (key to updatedArtist)
            }
        }
        persistCache(context)
    }

    /**
     * Removes all online suggested songs mapping to a specific artist, to be regenerated if expanded.
     */
    fun clearSuggestedSongsForArtist(context: Context, artistName: String) {
        init(context)
        val key = artistName.lowercase().trim()
        val currentArtist = _suggestedArtistsState.value[key]

        if (currentArtist != null) {
            val onlineSongIds = currentArtist.songs.filter { it.id.startsWith("online_") }.map { it.id }.toSet()
            _removedSongIdsState.update { it + onlineSongIds }

            val removedDefaultIds = defaultPopularSongs[artistName.lowercase().trim()]?.map { it.id }?.toSet() ?: emptySet()
            val cleanedSongs = currentArtist.songs.filter { it.id in removedDefaultIds }

            val updatedArtist = currentArtist.copy(songs = cleanedSongs)
            _suggestedArtistsState.update { it + (key to updatedArtist) }
            // Playback is notified only after the state update, once per removed online ID.
            onlineSongIds.forEach { PlaybackManager.onSongDeleted(it) }
        }
        persistCache(context)
    }

    /**
     * Replaces artists and mixes with a live batch and treats every incoming artist as popular,
     * capping each at five songs that also become its defaults.
     */
    fun setLiveSuggestions(context: Context, artists: List<Artist>, mixes: List<Playlist>) {
        // removedSongIds are kept across refreshes
        cacheTimestampMs = System.currentTimeMillis()

        popularArtistKeys.clear()
        defaultPopularSongs.clear()
        
        // associateBy keeps the last artist for a duplicated normalized name.
        val cleanedArtists = artists.associateBy { it.name.lowercase().trim() }
            .mapValues { (key, artist) ->
                val filteredSongs = OnlineMusicManager.deduplicateTrialSongs(artist.songs, true, artist.name).take(5)
                val newId = if (artist.id.startsWith("popular_")) artist.id else "popular_${artist.id}"
                popularArtistKeys.add(key)
                defaultPopularSongs[key] = filteredSongs
                artist.copy(id = newId, songs = filteredSongs)
            }
        val cleanedMixes = mixes.map { mix ->
            val cleanTracks = OnlineMusicManager.deduplicateTrialSongs(mix.songs, false)
            mix.copy(songIds = cleanTracks.map { it.id }, songs = cleanTracks)
        }
        
        _suggestedArtistsState.value = cleanedArtists
        _featuredMixesState.value = cleanedMixes
        
        persistCache(context)
    }

    /**
     * Writes the current values of all three flows; expanded keys and defaults are not written and
     * are rebuilt on load.
     */
    private fun persistCache(context: Context) {
        PersistentStorageManager.saveSuggestionsCache(
            context = context,
            artists = _suggestedArtistsState.value.values.toList(),
            mixes = _featuredMixesState.value,
            removedSongIds = _removedSongIdsState.value
        )
    }

    /**
     * Fetches extra songs for each popular artist with fewer than five, in parallel, then merges
     * the results into the current map. It returns at once; the work runs in scope.
     */
    private fun topUpPopularArtistsToFive(context: Context, incompleteArtists: Map<String, Artist>) {
        if (incompleteArtists.isEmpty()) return
        scope.launch {
            try {
                val updatedArtists = coroutineScope {
                    incompleteArtists.map { (key, artist) ->
                        async(Dispatchers.IO) {
                            // The artist's current IDs and songs are passed to the fetch together
                            // with a limit of 25, and the merged result is cut to five after
                            // deduplicateTrialSongs.
                            val existingIds = artist.songs.map { it.id }.toSet()
                            val extraSongs = OnlineMusicManager.fetchMoreSongsForArtist(
                                artist.name,
                                existingIds,
                                25,
                                artist.songs,
                                false
                            )
                            val mergedList = (artist.songs + extraSongs).let {
                                OnlineMusicManager.deduplicateTrialSongs(it, true, artist.name)
                            }.take(5)
                            key to artist.copy(songs = mergedList)
                        }
                    }.awaitAll()
                }
                
                // Set inside the update lambda so the cache is written only if at least one artist
                // was replaced.
                var changed = false
                // An artist whose fetch returned no songs, or whose entry changed or vanished since
                // the fetch started, keeps its current entry; the others are replaced by the merged
                // list of at most five.
                _suggestedArtistsState.update { map ->
                    val newMap = map.toMutableMap()
                    updatedArtists.forEach { (key, updatedArtist) ->
                        if (updatedArtist.songs.isNotEmpty() && map[key] === incompleteArtists[key]) {
                            defaultPopularSongs[key] = updatedArtist.songs.take(5)
                            newMap[key] = updatedArtist.copy(songs = updatedArtist.songs.take(5))
                            changed = true
                        }
                    }
                    newMap
                }
                
                if (changed) persistCache(context)
            } catch (e: Exception) {
                // Topping up is best effort; failures leave the current suggestions as they are.
            }
        }
    }

    /**
     * Clears removals and expansions, drops every non-popular artist, and resets each popular
     * artist to its defaults, or to its current songs when it has none, capped at five.
     */
    fun eraseSavedArtistSuggestions(context: Context) {
        init(context)
        _removedSongIdsState.value = emptySet()
        PlaybackManager.clearRemovedPreviewSongs()
        expandedArtistKeys.clear()

        val current = _suggestedArtistsState.value
        // Only popular artists are kept, reset to their default songs
        val reset = LinkedHashMap<String, Artist>()
        for ((key, artist) in current) {
            // An artist counts as popular by key, by an "online_rss_" song or by ID prefix, and is
            // re-registered so later calls treat it the same way.
            if (key in popularArtistKeys || artist.songs.any { it.id.startsWith("online_rss_") } || artist.id.startsWith("popular_")) {
                popularArtistKeys.add(key)
                val fullList = (defaultPopularSongs[key]?.takeIf { it.isNotEmpty() } ?: artist.songs)
                val deduplicated = OnlineMusicManager.deduplicateTrialSongs(fullList, true, artist.name).take(5)
                val newId = if (artist.id.startsWith("popular_")) artist.id else "popular_${artist.id}"
                defaultPopularSongs[key] = deduplicated
                reset[key] = artist.copy(id = newId, songs = deduplicated)
            }
        }
        // LinkedHashMap keeps the previous order of the kept artists.
        _suggestedArtistsState.value = reset
        persistCache(context)
        
        // Artists left with fewer than five songs are topped up in the background when a network
        // is reachable, after the reset has already been persisted.
        val incompletePopulars = reset.filter { (_, artist) -> artist.songs.size < 5 }
        if (incompletePopulars.isNotEmpty()) {
            if (CloudBackupManager.isNetworkAvailable(context)) {
                topUpPopularArtistsToFive(context, incompletePopulars)
            }
        }
    }

    /**
     * Resets every piece of state and deletes the file; init then loads nothing and leaves the
     * state empty.
     */
    fun clearAndDeleteCache(context: Context) {
        // Clear in-memory state
        _suggestedArtistsState.value = emptyMap()
        _featuredMixesState.value = emptyList()
        _removedSongIdsState.value = emptySet()
        PlaybackManager.clearRemovedPreviewSongs()
        expandedArtistKeys.clear()
        popularArtistKeys.clear()
        defaultPopularSongs.clear()
        cacheTimestampMs = 0L
        isInitialized = false

        // Delete persistent cache file
        PersistentStorageManager.clearSuggestionsCache(context)
    }

    /**
     * Clears all cached suggestions, then fetches popular artists and featured mixes live
     * and stores them if anything was returned.
     */
    suspend fun fetchFreshLiveSuggestions(context: Context) {
        // Clearing first means removed IDs and the timestamp are gone before fetching; if both
        // batches come back empty, the state stays empty and nothing is persisted.
        clearAndDeleteCache(context)
        val artistsBatch = OnlineMusicManager.fetchPopularArtistsLive()
        val mixesBatch = OnlineMusicManager.fetchFeaturedMixesLive()
        if (artistsBatch.isNotEmpty() || mixesBatch.isNotEmpty()) {
            setLiveSuggestions(context, artistsBatch, mixesBatch)
        }
    }

    // ==================== ERASE ALL ====================
    fun eraseAll(context: Context) {
        // Same effect as clearAndDeleteCache.
        clearAndDeleteCache(context)
    }

    /**
     * The stable default popular songs per artist key.
     * Does NOT update when songs are removed.
     */
    private val defaultPopularSongs = mutableMapOf<String, List<Song>>()
}
