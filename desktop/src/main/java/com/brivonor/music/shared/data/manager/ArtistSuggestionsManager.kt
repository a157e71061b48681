package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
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
 * Maintains the pool of suggested artists and featured mixes, keyed by the
 * lower-cased, trimmed artist name, together with the set of song ids the
 * user has removed. The state is mirrored to [PersistentStorageManager].
 */
object ArtistSuggestionsManager {
    internal val _suggestedArtistsState = MutableStateFlow<Map<String, Artist>>(emptyMap())
    val suggestedArtistsState: StateFlow<Map<String, Artist>> = _suggestedArtistsState.asStateFlow()

    private val _featuredMixesState = MutableStateFlow<List<Playlist>>(emptyList())
    val featuredMixesState: StateFlow<List<Playlist>> = _featuredMixesState.asStateFlow()

    private val _removedSongIdsState = MutableStateFlow<Set<String>>(emptySet())
    val removedSongIdsState: StateFlow<Set<String>> = _removedSongIdsState.asStateFlow()

    private var cacheTimestampMs: Long = 0L
    private var isInitialized: Boolean = false
    private val expandedArtistKeys = mutableSetOf<String>()
    private val popularArtistKeys = mutableSetOf<String>()

    /**
     * Up to five default songs per popular artist key.
     * The user can expand beyond these via [addSuggestedSongsForArtist].
     */
    internal val defaultPopularSongs: MutableMap<String, List<Song>> = mutableMapOf()

    /**
     * Loads the cache on first call; later calls do nothing.
     */
    fun init() {
        // Only a successful pass through loadCache sets the flag. If loadCache throws, the next
        // call tries again.
        if (isInitialized) return
        loadCache()
        isInitialized = true
    }

    /** Reloads the suggestion pool from persistent storage. */
    fun loadCache() {
        val cached = PersistentStorageManager.loadSuggestionsCache()
        if (cached != null) {
            cacheTimestampMs = cached.timestampMs
            popularArtistKeys.clear()
            defaultPopularSongs.clear()

            var needsPersist = false
            // Artists whose names normalize to the same key collapse into one entry, and the last
            // one wins.
            val artistsMap = cached.artists.associate { artist ->
                val key = artist.name.lowercase().trim()
                
                // Keep only online songs
                val rawSongs = artist.songs.filter { it.id.startsWith("online_") }
                
                val cleanedSongs = rawSongs.map { song ->
                    song.copy(artist = OnlineMusicManager.resolveActualTrackArtists(song.artist, song.title, song.album, song.artist))
                }
                
                val songs = OnlineMusicManager.deduplicateTrialSongs(cleanedSongs, samePlaylistContext = true, artistHint = artist.name)
                // Compares against the unfiltered list, so dropping non-online songs also triggers
                // a rewrite, not only deduplication.
                if (songs.size != artist.songs.size) needsPersist = true

                // Once the cache holds five or more artists, every artist in it counts as popular,
                // whatever its id or song ids.
                val looksPopular = artist.songs.any { it.id.startsWith("online_rss_") } ||
                    artist.id.startsWith("popular_") ||
                    (cached.artists.size >= 5)
                
                // The "popular_" prefix is what hasValidCache and eraseSavedArtistSuggestions look
                // for, so it must survive the reload.
                val finalId = if (looksPopular && !artist.id.startsWith("popular_")) "popular_" + artist.id else artist.id
                if (looksPopular) {
                    popularArtistKeys.add(key)
                    defaultPopularSongs[key] = songs.take(5)
                }
                
                key to artist.copy(
                    id = finalId,
                    songs = songs
                )
            }

            // Let's also dedupe mixes
            val mixes = cached.mixes.map { mix ->
                val dedupedMixSongs = OnlineMusicManager.deduplicateTrialSongs(mix.songs, false)
                if (dedupedMixSongs.size != mix.songs.size) needsPersist = true
                mix.copy(songIds = dedupedMixSongs.map { it.id }, songs = dedupedMixSongs)
            }

            _suggestedArtistsState.value = artistsMap
            _featuredMixesState.value = mixes
            // Removed ids are restored as stored. They are not checked against the artists loaded
            // above.
            _removedSongIdsState.value = cached.removedSongIds

            // Persist the cleaned cache so the stale entries don't need to be
            // re-filtered next time.
            if (needsPersist) persistCache()

            // Top up popular artists that have fewer than 5 songs in the background
            val deficientArtists = artistsMap.filter { (key, artist) ->
                popularArtistKeys.contains(key) && artist.songs.size < 5
            }
            if (deficientArtists.isNotEmpty()) {
                topUpPopularArtistsToFive(deficientArtists)
            }
        } else {
            // A missing cache resets every piece of state, including the popular keys and
            // defaults.
            cacheTimestampMs = 0
            popularArtistKeys.clear()
            defaultPopularSongs.clear()
            _suggestedArtistsState.value = emptyMap()
            _featuredMixesState.value = emptyList()
            _removedSongIdsState.value = emptySet()
        }
    }

    /** Returns true when the cache has popular artists and mixes and is younger than
     * ``refreshIntervalHours``. */
    fun hasValidCache(refreshIntervalHours: Int = 24): Boolean {
        // Makes sure the cache has been read before the state is checked.
        init()
        val hasPopulated = _suggestedArtistsState.value.values.any { artist ->
            artist.id.startsWith("popular_") || artist.songs.any { it.id.startsWith("online_rss_") }
        }
        if (!hasPopulated || _featuredMixesState.value.isEmpty()) return false
        // With no cache the timestamp is 0, so the age is huge and the cache reads as expired.
        val ageMs = System.currentTimeMillis() - cacheTimestampMs
        // Long factors keep the product from overflowing Int; 24 hours gives 86,400,000 ms.
        val expiryMs = refreshIntervalHours * 60L * 60L * 1000L
        return ageMs < expiryMs
    }

    fun hasBeenExpanded(artistName: String): Boolean {
        return expandedArtistKeys.contains(artistName.lowercase().trim())
    }

    fun markExpanded(artistName: String) {
        expandedArtistKeys.add(artistName.lowercase().trim())
    }

    /** Songs the panel should display for an artist, with removed ids filtered
     * out and the rest deduplicated. */
    fun getSuggestedSongsForArtist(artistName: String): List<Song> {
        val normalized = artistName.lowercase().trim()
        val artist = _suggestedArtistsState.value[normalized] ?: return emptyList()
        val removed = _removedSongIdsState.value
        // Songs added by getters other than this manager may not be online, so the prefix check is
        // repeated here.
        val filtered = artist.songs.filter { it.id !in removed && it.id.startsWith("online_") }
        return OnlineMusicManager.deduplicateTrialSongs(filtered, samePlaylistContext = true, artistHint = artistName)
    }

    /** Returns all cached online songs for an artist, current and default, distinct by id. */
    fun getAllCachedSongsForArtist(artistName: String): List<Song> {
        val normalized = artistName.lowercase().trim()
        val artist = _suggestedArtistsState.value[normalized]
        // Merge current songs + original defaults to ensure nothing is lost.
        val artistSongs = artist?.songs ?: emptyList()
        val defaultSongs = defaultPopularSongs[normalized] ?: emptyList()
        // Current songs come first, so distinctBy keeps their copy when a default shares the id.
        val combined = (artistSongs + defaultSongs).filter { it.id.startsWith("online_") }
        return combined.distinctBy { it.id }
    }

    /**
     * Returns the set of song IDs that should be excluded when fetching more
     * songs for an artist: current cached songs, the default popular songs
     * and all removed songs.
     */
    fun getExcludedIdsForArtist(artistName: String): Set<String> {
        val normalized = artistName.lowercase().trim()
        val ids = mutableSetOf<String>()
        val cached = _suggestedArtistsState.value[normalized]
        if (cached != null) ids.addAll(cached.songs.map { it.id })
        val defaults = defaultPopularSongs[normalized]
        if (defaults != null) ids.addAll(defaults.map { it.id })
        ids.addAll(_removedSongIdsState.value)
        return ids
    }

    /**
     * Merges a freshly-fetched batch of songs into the panel's per-artist list.
     *
     * @param artistName Display name of the artist (case-insensitive matching).
     * @param coverArtUrl Cover art to use. If blank, keeps the existing one.
     * @param newSongs    Songs to add. Non-online, already-present and removed
     *                    IDs are skipped, then the merged list is deduplicated.
     */
    fun addSuggestedSongsForArtist(
        artistName: String,
        coverArtUrl: String,
        newSongs: List<Song>,
    ) {
        // A blank name would normalize to the empty key, so it is rejected before init().
        if (artistName.isBlank() || newSongs.isEmpty()) return
        init()
        val normalized = artistName.lowercase().trim()
        val existingArtist = _suggestedArtistsState.value[normalized]
        val existing = existingArtist?.songs?.filter { it.id.startsWith("online_") } ?: emptyList()
        val existingIds = existing.map { it.id }.toSet()
        val removed = _removedSongIdsState.value
        val toAdd = newSongs.filter {
            it.id.startsWith("online_") && it.id !in existingIds && it.id !in removed
        }
        if (toAdd.isEmpty()) return
        val merged = OnlineMusicManager.deduplicateTrialSongs(existing + toAdd, samePlaylistContext = true, artistHint = artistName)

        if (popularArtistKeys.contains(normalized)) {
            val currentDefaults = defaultPopularSongs[normalized] ?: emptyList()
            // Defaults are only refilled while there are fewer than five, so a full set of
            // defaults never changes here.
            if (currentDefaults.size < 5) {
                defaultPopularSongs[normalized] = merged.take(5)
            }
        }

        // Non-alphanumeric characters other than "_" and "-" become "_", so "AC/DC" gives
        // "artist_AC_DC". An existing id is kept.
        val id = existingArtist?.id ?: "artist_${artistName.replace(Regex("[^a-zA-Z0-9_-]"), "_")}"
        val image = when {
            coverArtUrl.isNotBlank() -> coverArtUrl
            // A blank coverArtUrl falls back to the existing image, then to an empty string.
            existingArtist != null -> existingArtist.imageUrl ?: ""
            else -> ""
        }
        val updated = Artist(id = id, name = artistName, imageUrl = image, songs = merged)
        _suggestedArtistsState.update { it + (normalized to updated) }
        persistCache()
    }

    /** Marks ``songId`` as removed and drops it from the artist's list unless it is a default song. */
    fun removeSuggestedSong(artistName: String, songId: String) {
        init()
        // The id is recorded as removed even when the artist has no entry.
        _removedSongIdsState.update { it + songId }
        val normalized = artistName.lowercase().trim()
        val existing = _suggestedArtistsState.value[normalized]
        if (existing != null) {
            val defaults = defaultPopularSongs[normalized]?.map { it.id }?.toSet() ?: emptySet()
            // A default song stays in the list even when removed; its id still goes into the
            // removed set, so getSuggestedSongsForArtist hides it until
            // eraseSavedArtistSuggestions clears that set.
            val filtered = existing.songs.filterNot { it.id == songId && !defaults.contains(it.id) }
            val updated = existing.copy(songs = filtered)
            _suggestedArtistsState.update { it + (normalized to updated) }
        }
        persistCache()
    }

    /**
     * Marks all online songs of [artistName] as removed and keeps only its default popular songs.
     */
    fun clearSuggestedSongsForArtist(artistName: String) {
        init()
        val normalized = artistName.lowercase().trim()
        val existing = _suggestedArtistsState.value[normalized]
        if (existing != null) {
            // Mark all online songs as removed so they aren't suggested again
            val userSongIds = existing.songs.filter { it.id.startsWith("online_") }.map { it.id }.toSet()
            // This includes default songs, so they stay in the list but are hidden by the
            // removed-id filter.
            _removedSongIdsState.update { it + userSongIds }

            val defaults = defaultPopularSongs[normalized]?.map { it.id }?.toSet() ?: emptySet()
            val filtered = existing.songs.filter { song -> defaults.contains(song.id) }
            val updated = existing.copy(songs = filtered)
            _suggestedArtistsState.update { it + (normalized to updated) }
        }
        persistCache()
    }

    /**
     * Replaces the cached artist pool and mix list with live data, marks every
     * artist as popular, refreshes [defaultPopularSongs] and persists the cache.
     */
    fun setLiveSuggestions(artists: List<Artist>, mixes: List<Playlist>) {
        cacheTimestampMs = System.currentTimeMillis()
        // Keys from any previous pool are dropped, so only the artists in this batch count as
        // popular.
        popularArtistKeys.clear()
        defaultPopularSongs.clear()
        val artistsMap = artists.associate { artist ->
            val key = artist.name.lowercase().trim()
            val cleaned = OnlineMusicManager.deduplicateTrialSongs(
                songs = artist.songs, samePlaylistContext = true, artistHint = artist.name
            ).take(5)
            val finalId = if (artist.id.startsWith("popular_")) artist.id else "popular_" + artist.id
            popularArtistKeys.add(key)
            defaultPopularSongs[key] = cleaned
            key to artist.copy(id = finalId, songs = cleaned)
        }
        // Dedupe the mixes too
        val cleanedMixes = mixes.map { mix ->
            val dedupedMixSongs = OnlineMusicManager.deduplicateTrialSongs(mix.songs, false)
            mix.copy(songIds = dedupedMixSongs.map { it.id }, songs = dedupedMixSongs)
        }

        _suggestedArtistsState.value = artistsMap
        _featuredMixesState.value = cleanedMixes
        persistCache()
    }

    /** Push the current in-memory state back to the suggestions cache. */
    private fun persistCache() {
        PersistentStorageManager.saveSuggestionsCache(
            artists = _suggestedArtistsState.value.values.toList(),
            mixes = _featuredMixesState.value,
            removedSongIds = _removedSongIdsState.value,
        )
    }

    /**
     * Scope for the background top-up of popular artists whose song list has
     * fewer than 5 items.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun topUpPopularArtistsToFive(incompleteArtists: Map<String, Artist>) {
        if (incompleteArtists.isEmpty()) return
        // Runs after loadCache or eraseSavedArtistSuggestions has returned, so callers see the
        // short lists first and the full ones later through the state flow.
        scope.launch {
            try {
                // If any one fetch throws, coroutineScope cancels the others and the catch below
                // drops every result.
                val results = coroutineScope {
                    incompleteArtists.map { (key, artist) ->
                        async(Dispatchers.IO) {
                            // Only the ids already in this artist's list are excluded. Removed ids
                            // are not passed here.
                            val excluded = artist.songs.map { it.id }.toSet()
                            val newSongs = OnlineMusicManager.fetchMoreSongsForArtist(
                                artistName = artist.name,
                                existingSongIds = excluded,
                                limit = 25,
                                existingSongs = artist.songs,
                                excludeLocalSongs = false,
                            )
                            val mergedList = OnlineMusicManager.deduplicateTrialSongs(
                                songs = artist.songs + newSongs,
                                samePlaylistContext = true,
                                artistHint = artist.name,
                            ).take(5)
                            key to artist.copy(songs = mergedList)
                        }
                    }.awaitAll()
                }

                var changed = false
                // update may run this lambda more than once under contention; changed is only ever
                // set to true, so a rerun gives the same outcome.
                _suggestedArtistsState.update { current ->
                    val nextMap = current.toMutableMap()
                    for ((key, augmentedArtist) in results) {
                        // An empty result leaves both the entry and its defaults as they were.
                        // An entry that changed or vanished since the fetch started is left as it is.
                        if (augmentedArtist.songs.isNotEmpty() && current[key] === incompleteArtists[key]) {
                            defaultPopularSongs[key] = augmentedArtist.songs.take(5)
                            nextMap[key] = augmentedArtist.copy(songs = augmentedArtist.songs.take(5))
                            changed = true
                        }
                    }
                    nextMap
                }
                if (changed) {
                    persistCache()
                }
            } catch (e: Exception) {
                // Best-effort top-up; failures are ignored
            }
        }
    }

    // --- Life Cycle / Cache Management Helpers ---

    fun eraseSavedArtistSuggestions() {
        init()
        // Clear explicit removals
        _removedSongIdsState.value = emptySet()
        // Clear tracked expansions
        expandedArtistKeys.clear()
        
        val currentArtists = _suggestedArtistsState.value
        val resetArtists = currentArtists.mapNotNull { (key, artist) ->
            // Only reset for popular artists (or those that have RSS songs)
            val isPopular = popularArtistKeys.contains(key) || artist.songs.any { it.id.startsWith("online_rss_") } || artist.id.startsWith("popular_")
            if (isPopular) {
                popularArtistKeys.add(key)
                // With no recorded defaults, the artist's current songs become the new defaults.
                val defaults = defaultPopularSongs[key]?.takeIf { it.isNotEmpty() } ?: artist.songs
                val clean = OnlineMusicManager.deduplicateTrialSongs(defaults, samePlaylistContext = true, artistHint = artist.name).take(5)
                
                // Keep it popular
                val finalId = if (artist.id.startsWith("popular_")) artist.id else "popular_" + artist.id
                defaultPopularSongs[key] = clean
                key to artist.copy(id = finalId, songs = clean)
            } else {
                // Non-popular artists are dropped entirely rather than reset.
                null // Drop non-popular artists
            }
        }.toMap()

        _suggestedArtistsState.value = resetArtists
        persistCache()

        // Trigger silent background repair if any popular artist has < 5 songs
        val deficient = resetArtists.filter { it.value.songs.size < 5 }
        if (deficient.isNotEmpty()) {
            topUpPopularArtistsToFive(deficient)
        }
    }

    fun clearAndDeleteCache() {
        _suggestedArtistsState.value = emptyMap()
        _featuredMixesState.value = emptyList()
        _removedSongIdsState.value = emptySet()
        expandedArtistKeys.clear()
        popularArtistKeys.clear()
        defaultPopularSongs.clear()

        cacheTimestampMs = 0
        // Resetting the flag makes the next init() reload from storage, which was just cleared, so
        // the state stays empty.
        isInitialized = false
        PersistentStorageManager.clearSuggestionsCache()
    }

    suspend fun fetchFreshLiveSuggestions() {
        // The old pool is wiped before fetching, so if both fetches return nothing the state and
        // storage stay empty.
        clearAndDeleteCache()
        val artists = OnlineMusicManager.fetchPopularArtistsLive()
        val mixes = OnlineMusicManager.fetchFeaturedMixesLive()
        if (artists.isNotEmpty() || mixes.isNotEmpty()) {
            setLiveSuggestions(artists, mixes)
        }
    }

    fun eraseAll() = clearAndDeleteCache()
}
