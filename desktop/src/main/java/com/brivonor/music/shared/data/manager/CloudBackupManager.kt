/*
 * Keeps the app's user settings in memory as state flows backed by settings.json in a hidden
 * folder under the user's home directory, and writes a full local library backup to a JSON file in
 * the same folder and restores it from there. Setters update a flow, push any playback-related
 * value into PlaybackManager and rewrite the whole settings file. The file is read when the object
 * is first used and again before each auto-sync check. Backup gathers songs, playlists, artists,
 * sort types, recent IDs and equalizer state, leaving out trial songs and non-syncable playlists.
 * Restore parses the same layout, applies settings first and then hands the catalog to
 * MusicRepository, with backup and restore both reporting progress through syncState.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.playback.EqualizerManager
import com.brivonor.music.shared.playback.PlaybackManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object CloudBackupManager {
    /**
     * Progress of the latest backup or restore; every write goes through updateProgress, which
     * replaces the whole state object.
     */
    private val _syncState = MutableStateFlow(CloudSyncState())
    val syncState: StateFlow<CloudSyncState> = _syncState.asStateFlow()

    /**
     * Coroutine scope on the IO dispatcher used for backup, restore and the suggestion fetch;
     * launching here returns to the caller at once, so results show up only through syncState.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Real-time settings flows for the UI */
    private val _crossfadeEnabledFlow = MutableStateFlow(false)
    val crossfadeEnabledFlow: StateFlow<Boolean> = _crossfadeEnabledFlow.asStateFlow()

    private val _autoSyncEnabledFlow = MutableStateFlow(false)
    val autoSyncEnabledFlow: StateFlow<Boolean> = _autoSyncEnabledFlow.asStateFlow()

    /**
     * Online suggestions and playlist enhancement default to on, unlike crossfade and auto sync;
     * the same true defaults are used when reading the settings file and a backup.
     */
    private val _onlineSuggestionsEnabledFlow = MutableStateFlow(true)
    val onlineSuggestionsEnabledFlow: StateFlow<Boolean> = _onlineSuggestionsEnabledFlow.asStateFlow()

    private val _enhancePlaylistsEnabledFlow = MutableStateFlow(true)
    val enhancePlaylistsEnabledFlow: StateFlow<Boolean> = _enhancePlaylistsEnabledFlow.asStateFlow()

    /**
     * Refresh interval in hours; every path that sets it clamps it to 1..24, so a stored 0 loads
     * as 1 and 48 as 24.
     */
    private val _suggestionsRefreshHoursFlow = MutableStateFlow(12)
    val suggestionsRefreshHoursFlow: StateFlow<Int> = _suggestionsRefreshHoursFlow.asStateFlow()

    /** First name of the user, persisted in the settings file and included in the settings backup. */
    private val _userFirstNameFlow = MutableStateFlow<String?>(null)
    val userFirstNameFlow: StateFlow<String?> = _userFirstNameFlow.asStateFlow()

    /** Persisted account/token properties */
    private var savedAccountEmail: String? = null
    /**
     * The account email and refresh token are held only in these fields and in settings.json;
     * blank stored values load as null and null is written back as an empty string, so the two
     * round-trip.
     */
    private var savedRefreshToken: String? = null

    private const val SETTINGS_FILE_NAME = "settings.json"

    /**
     * Returns the Brivonor configuration/storage directory inside user's home.
     */
    internal fun getStorageDir(): File {
        // Falls back to the working directory when the user.home property is absent; the folder is
        // created on first use so the file writes below have a parent directory.
        val userHome = System.getProperty("user.home") ?: "."
        val storageDir = File(userHome, ".brivonor")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        return storageDir
    }

    /**
     * Resolved on every call rather than cached, so each read or write re-checks that the storage
     * folder exists.
     */
    private fun getSettingsFile(): File = File(getStorageDir(), SETTINGS_FILE_NAME)

    /**
     * Runs when the object is first accessed, so the flows hold saved values before any caller
     * reads them; EqualizerManager is also initialised at that moment.
     */
    init {
        syncSettingsFlowsFromPrefs()
    }

    /**
     * The context argument is only passed on to EqualizerManager.init; values come from the JSON
     * file, not from platform preferences.
     */
    fun syncSettingsFlowsFromPrefs(context: Any? = null) {
        val file = getSettingsFile()
        // Without a settings file the flows keep their current values, which on first load are the
        // defaults.
        if (file.exists()) {
            try {
                val jsonStr = file.readText()
                val json = JSONObject(jsonStr)
                // Crossfade is mirrored into PlaybackManager right away so playback follows the
                // stored choice without waiting for a setter call.
                _crossfadeEnabledFlow.value = json.optBoolean("key_crossfade", false)
                PlaybackManager.isCrossfadeEnabled = _crossfadeEnabledFlow.value
                _autoSyncEnabledFlow.value = json.optBoolean("key_auto_sync", false)
                _onlineSuggestionsEnabledFlow.value = json.optBoolean("key_online_suggestions_enabled", true)
                _enhancePlaylistsEnabledFlow.value = json.optBoolean("key_enhance_playlists_enabled", true)
                // Out-of-range intervals are clamped, e.g. a stored 0 becomes 1 and 36 becomes 24.
                _suggestionsRefreshHoursFlow.value = json.optInt("key_suggestions_refresh_hours", 12).coerceIn(1, 24)
                val fName = json.optString("key_saved_first_name", "")
                _userFirstNameFlow.value = fName.ifBlank { null }

                savedAccountEmail = json.optString("key_saved_email", "").ifBlank { null }
                savedRefreshToken = json.optString("key_saved_refresh_token", "").ifBlank { null }
            } catch (e: Exception) {
                // An unreadable file or invalid JSON fails before any flow is assigned, so the
                // flows keep their previous values; the error is only printed.
                e.printStackTrace()
            }
        }
        // Called whether or not the file existed, so the equalizer is initialised on every
        // settings reload, including each auto-sync check.
        EqualizerManager.init(context)
    }

    /**
     * Writes every setting and both account fields together, so each setter rewrites the whole
     * file from the current in-memory values. The keys must match the ones
     * syncSettingsFlowsFromPrefs reads, or that value falls back to its default on the next load;
     * failures are printed and the in-memory values stay changed.
     */
    private fun persistSettingsToFile() {
        try {
            val json = JSONObject().apply {
                put("key_crossfade", _crossfadeEnabledFlow.value)
                put("key_auto_sync", _autoSyncEnabledFlow.value)
                put("key_online_suggestions_enabled", _onlineSuggestionsEnabledFlow.value)
                put("key_enhance_playlists_enabled", _enhancePlaylistsEnabledFlow.value)
                put("key_suggestions_refresh_hours", _suggestionsRefreshHoursFlow.value)
                put("key_saved_first_name", _userFirstNameFlow.value ?: "")
                put("key_saved_email", savedAccountEmail ?: "")
                put("key_saved_refresh_token", savedRefreshToken ?: "")
            }
            // The file is overwritten in full each time, indented by two spaces.
            getSettingsFile().writeText(json.toString(2))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The stored progress is clamped to 0..1 but completion is tested on the raw value, e.g. 1.3
     * stores 1.0 and marks complete, while -0.2 stores 0 and does not. isSyncing defaults to true,
     * so callers must pass false to mark a finished or failed run.
     */
    fun updateProgress(progress: Float, statusMessage: String, isSyncing: Boolean = true) {
        _syncState.value = CloudSyncState(isSyncing, progress.coerceIn(0f, 1f), statusMessage, progress >= 1f)
    }

    /**
     * Always reports the network as available.
     */
    fun isNetworkAvailable(context: Any? = null): Boolean {
        return true
    }

    /**
     * Trial checks are delegated to MusicRepository so backup, restore and playlist filtering
     * share one definition.
     */
    fun isTrialSongId(songId: String): Boolean = MusicRepository.isTrialSongId(songId)

    fun isTrialSong(song: Song): Boolean = MusicRepository.isTrialSong(song)

    /**
     * A playlist is excluded if its ID or creator marks it as built-in or generated, or if it
     * holds any trial song. The two exact IDs are compared case-sensitively while the prefixes and
     * creator names ignore case, e.g. an ID of ARTIST_x or a creator of system is excluded. Backup
     * filters with this before writing and restore filters again after parsing, so a generated
     * playlist in an edited backup file is still dropped.
     */
    fun isPlaylistSyncable(playlist: Playlist): Boolean {
        if (playlist.id == "pl_local") return false
        if (playlist.id == "liked_songs") return false
        if (playlist.id.startsWith("popular_", ignoreCase = true)) return false
        if (playlist.id.startsWith("mix_live_", ignoreCase = true)) return false
        if (playlist.id.startsWith("artist_", ignoreCase = true)) return false
        
        val creatorLower = playlist.creator
        if (creatorLower.equals("Popular Artist", ignoreCase = true)) return false
        if (creatorLower.equals("Brivonor Mix", ignoreCase = true)) return false
        if (creatorLower.equals("System", ignoreCase = true)) return false
        if (creatorLower.equals("Artist", ignoreCase = true)) return false

        // One trial entry in either the resolved songs or the raw ID list rejects the whole
        // playlist rather than just that song.
        if (playlist.songs.any { isTrialSong(it) }) return false
        if (playlist.songIds.any { isTrialSongId(it) }) return false
        return true
    }

    // ==============================================
    // 1. ACCOUNT & SETTINGS PROPERTY HELPERS
    // ==============================================

    fun getSavedAccountEmail(context: Any? = null): String? {
        return savedAccountEmail
    }

    /**
     * Passing null clears the saved email; it is written as an empty string and loads back as
     * null.
     */
    fun saveAccountEmail(context: Any? = null, email: String?) {
        savedAccountEmail = email
        persistSettingsToFile()
    }

    fun getSavedRefreshToken(context: Any? = null): String? {
        return savedRefreshToken
    }

    fun saveRefreshToken(context: Any? = null, token: String?) {
        savedRefreshToken = token
        persistSettingsToFile()
    }

    /** Returns the saved first name of the logged-in user, or null if not available. */
    fun getUserFirstName(context: Any? = null): String? = _userFirstNameFlow.value

    /** Persists the user's first name to the settings file. */
    fun saveUserFirstName(context: Any? = null, firstName: String?) {
        _userFirstNameFlow.value = firstName
        persistSettingsToFile()
    }

    fun isCrossfadeEnabled(context: Any? = null): Boolean = _crossfadeEnabledFlow.value

    /**
     * Among the setters, crossfade is the only setting also pushed into PlaybackManager, so the
     * player and the flow agree without a reload.
     */
    fun setCrossfadeEnabled(context: Any? = null, enabled: Boolean) {
        _crossfadeEnabledFlow.value = enabled
        PlaybackManager.isCrossfadeEnabled = enabled
        persistSettingsToFile()
    }

    fun isAutoSyncEnabled(context: Any? = null): Boolean = _autoSyncEnabledFlow.value

    fun setAutoSyncEnabled(context: Any? = null, enabled: Boolean) {
        _autoSyncEnabledFlow.value = enabled
        persistSettingsToFile()
    }

    fun isOnlineSuggestionsEnabled(context: Any? = null): Boolean = _onlineSuggestionsEnabledFlow.value

    /**
     * The setting is persisted before either branch runs. Turning suggestions off erases both the
     * saved artist suggestions and the repository's trial suggestions. Turning them on clears the
     * removed-preview list in PlaybackManager and starts a fresh fetch on the IO scope without
     * waiting for it.
     */
    fun setOnlineSuggestionsEnabled(context: Any? = null, enabled: Boolean) {
        _onlineSuggestionsEnabledFlow.value = enabled
        persistSettingsToFile()
        if (!enabled) {
            eraseAllArtistSuggestions(context)
        } else {
            PlaybackManager.clearRemovedPreviewSongs()
            scope.launch {
                ArtistSuggestionsManager.fetchFreshLiveSuggestions()
            }
        }
    }

    fun isEnhancePlaylistsEnabled(context: Any? = null): Boolean = _enhancePlaylistsEnabledFlow.value

    /**
     * Disabling removes existing suggestions; enabling starts no fetch, unlike
     * setOnlineSuggestionsEnabled.
     */
    fun setEnhancePlaylistsEnabled(context: Any? = null, enabled: Boolean) {
        _enhancePlaylistsEnabledFlow.value = enabled
        persistSettingsToFile()
        if (!enabled) {
            eraseAllArtistSuggestions(context)
        }
    }

    /**
     * Clears suggestion data in two stores: the suggestions manager's saved list and the trial
     * suggestions kept in MusicRepository.
     */
    fun eraseAllArtistSuggestions(context: Any? = null) {
        ArtistSuggestionsManager.eraseSavedArtistSuggestions()
        MusicRepository.eraseArtistTrialSuggestions()
    }

    fun getSuggestionsRefreshIntervalHours(context: Any? = null): Int = _suggestionsRefreshHoursFlow.value

    /**
     * Clamped to 1..24 as on load, e.g. 0 saves as 1. Only the saved artist suggestions are erased
     * afterwards; the repository's trial suggestions are left as they are.
     */
    fun setSuggestionsRefreshIntervalHours(context: Any? = null, hours: Int) {
        val safeHours = hours.coerceIn(1, 24)
        _suggestionsRefreshHoursFlow.value = safeHours
        persistSettingsToFile()
        ArtistSuggestionsManager.eraseSavedArtistSuggestions()
    }

    // ==============================================
    // 2. NON-MUSIC PARAMETERS JSON SERIALIZATION
    // ==============================================

    fun buildSettingsParametersJson(context: Any? = null): JSONObject {
        // Builds the settings section of a backup. Equalizer state is written twice, as flat eq_
        // keys and as a nested equalizer object, and applySettingsParametersJson reads either
        // form, preferring the nested one. Song and playlist counts are taken after the same trial
        // and syncability filters as the full backup.
        val eqState = EqualizerManager.eqState.value
        val songs = MusicRepository.songs.value.filter { !isTrialSong(it) }
        val playlists = MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }
        val artists = MusicRepository.getArtists()
        val gainsJsonArray = JSONArray()
        // The same gains array instance is placed under both keys, so both copies always hold
        // identical values.
        eqState.bandGainsDb.forEach { gainsJsonArray.put(it.toDouble()) }

        return JSONObject().apply {
            put("app_version", "1.4.2")
            // Milliseconds since the epoch, taken when this section is built.
            put("timestamp", System.currentTimeMillis())
            put("crossfade_enabled", _crossfadeEnabledFlow.value)
            put("auto_sync_enabled", _autoSyncEnabledFlow.value)
            put("online_suggestions_enabled", _onlineSuggestionsEnabledFlow.value)
            put("enhance_playlists_enabled", _enhancePlaylistsEnabledFlow.value)
            put("suggestions_refresh_hours", _suggestionsRefreshHoursFlow.value)
            put("user_first_name", _userFirstNameFlow.value ?: "")
            put("eq_enabled", eqState.isEnabled)
            put("eq_preset", eqState.presetName)
            put("eq_band_gains", gainsJsonArray)
            
            val eqObj = JSONObject().apply {
                put("enabled", eqState.isEnabled)
                put("preset_name", eqState.presetName)
                put("band_gains_db", gainsJsonArray)
                put("band_frequencies", JSONArray(EqualizerManager.BAND_FREQUENCIES))
            }
            put("equalizer", eqObj)
            
            put("playlist_count", playlists.size)
            put("song_count", songs.size)
            put("artist_count", artists.size)
        }
    }

    /**
     * Only keys present in paramsObj change a setting, so a partial backup leaves the others as
     * they are. Settings are persisted once after all flags are applied. Unlike the setter,
     * turning suggestions on here starts no fetch.
     */
    fun applySettingsParametersJson(context: Any? = null, paramsObj: JSONObject) {
        if (paramsObj.has("crossfade_enabled")) {
            val crossfade = paramsObj.optBoolean("crossfade_enabled", false)
            _crossfadeEnabledFlow.value = crossfade
            PlaybackManager.isCrossfadeEnabled = crossfade
        }
        if (paramsObj.has("auto_sync_enabled")) {
            _autoSyncEnabledFlow.value = paramsObj.optBoolean("auto_sync_enabled", false)
        }
        if (paramsObj.has("online_suggestions_enabled")) {
            val online = paramsObj.optBoolean("online_suggestions_enabled", true)
            _onlineSuggestionsEnabledFlow.value = online
            if (!online) {
                eraseAllArtistSuggestions(context)
            }
        }
        if (paramsObj.has("enhance_playlists_enabled")) {
            val enhance = paramsObj.optBoolean("enhance_playlists_enabled", true)
            _enhancePlaylistsEnabledFlow.value = enhance
            if (!enhance) {
                eraseAllArtistSuggestions(context)
            }
        }
        if (paramsObj.has("suggestions_refresh_hours")) {
            // Clamped as everywhere else, e.g. 100 becomes 24.
            _suggestionsRefreshHoursFlow.value = paramsObj.optInt("suggestions_refresh_hours", 12).coerceIn(1, 24)
        }
        if (paramsObj.has("user_first_name")) {
            val cloudName = paramsObj.optString("user_first_name", "").trim()
            // A blank name from the backup leaves the current one in place.
            if (cloudName.isNotBlank()) {
                _userFirstNameFlow.value = cloudName
            }
        }
        // Persisted before the equalizer is restored, so the new flags are already saved whatever
        // happens in EqualizerManager.
        persistSettingsToFile()

        val eqObj = paramsObj.optJSONObject("equalizer")
        // The nested equalizer object takes precedence; the flat eq_enabled and eq_preset keys are
        // used only when it is absent.
        if (eqObj != null || paramsObj.has("eq_enabled") || paramsObj.has("eq_preset")) {
            val isEnabled = if (eqObj != null) eqObj.optBoolean("enabled", false) else paramsObj.optBoolean("eq_enabled", false)
            val presetName = eqObj?.optString("preset_name", "Flat") ?: paramsObj.optString("eq_preset", "Flat")
            
            val gains = mutableListOf<Float>()
            // Gains come from the nested array, or from the flat array when the nested object is
            // missing or has no gains array.
            val gainsJson = eqObj?.optJSONArray("band_gains_db") ?: paramsObj.optJSONArray("eq_band_gains")
            if (gainsJson != null && gainsJson.length() > 0) {
                for (i in 0 until gainsJson.length()) {
                    gains.add(gainsJson.optDouble(i, 0.0).toFloat())
                }
            } else {
                // An empty or missing gains array falls back to the preset's gains, and to five
                // zero gains when the preset name is not in PRESET_MAP.
                gains.addAll(EqualizerManager.PRESET_MAP[presetName] ?: listOf(0f, 0f, 0f, 0f, 0f))
            }

            EqualizerManager.restoreFromCloud(context, isEnabled, presetName, gains)
        } else {
            // With no equalizer data at all, the equalizer is only initialised rather than
            // restored.
            EqualizerManager.init(context)
        }
    }

    // ==============================================
    // 3. AUTOMATIC SYNC CHECK
    // ==============================================

    /** Reloads the settings and, when auto sync is enabled, computes a hash over the syncable library and settings. */
    fun checkAndRunAutoSync(context: Any? = null) {
        // Settings are re-read from disk first, so a change made to the file since the last load
        // decides whether the check runs.
        syncSettingsFlowsFromPrefs(context)
        if (!isAutoSyncEnabled(context)) return

        val songs = MusicRepository.songs.value.filter { !isTrialSong(it) }
        val playlists = MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }
        val createdArtists = MusicRepository.createdArtists.value
        
        // An empty library with no created artists ends the check.
        if (songs.isEmpty() && playlists.isEmpty() && createdArtists.isEmpty()) return

        // The equalizer part relies on the state object's hashCode, so it reflects content only as
        // far as that type defines equality.
        val eqHash = EqualizerManager.eqState.value.hashCode()
        val metaHash = listOf(
            isOnlineSuggestionsEnabled(context),
            isEnhancePlaylistsEnabled(context),
            getSuggestionsRefreshIntervalHours(context),
            isCrossfadeEnabled(context)
        ).hashCode()

        // Sums hash codes of the filtered songs and playlists, created artists, artist images,
        // equalizer state and four settings; Int addition wraps on overflow without error.
        val contentHash = songs.hashCode() + playlists.hashCode() + 
                          createdArtists.hashCode() + MusicRepository.artistImages.value.hashCode() + 
                          eqHash + metaHash
    }

    // ==============================================
    // 4. BACKUP: SONGS, PLAYLISTS, ARTISTS
    // ==============================================

    fun buildBackupJsonString(context: Any? = null): String {
        // Progress is 0.15 during setup and 0.2 to 0.5 across songs; completion is reported by the
        // caller after the file is written.
        updateProgress(0.15f, "Encoding settings, metadata & local playlists...")
        val songs = MusicRepository.songs.value.filter { !isTrialSong(it) }
        val playlists = MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }
        val createdArtists = MusicRepository.createdArtists.value
        val artistImages = MusicRepository.artistImages.value
        val sortTypes = MusicRepository.playlistSortTypes.value
        // liked_songs and pl_local are added back here because isPlaylistSyncable rejects them, so
        // their entries in the recent list are kept.
        val syncablePlaylistIds = playlists.map { it.id }.toSet() + setOf("liked_songs", "pl_local")
        // Recent playlist prefixes are matched case-sensitively here, unlike in
        // isPlaylistSyncable.
        val recentPlaylistIds = MusicRepository.recentPlaylistIds.value.filter {
            it in syncablePlaylistIds && !it.startsWith("popular_") && !it.startsWith("mix_live_")
        }
        val recentSongIds = MusicRepository.recentSongIds.value.filter { !isTrialSongId(it) }

        val backupJson = JSONObject()
        backupJson.put("version", "1.4.2")
        backupJson.put("timestamp", System.currentTimeMillis())

        // Serialized Settings Instance
        backupJson.put("settings", buildSettingsParametersJson(context))

        // Serialized Songs Catalog
        val songsArray = JSONArray()
        // Progress rises from 0.2 to 0.5 in equal steps; with 3 songs it reports 0.3, 0.4 and 0.5.
        // coerceAtLeast guards the division, though the loop body never runs for an empty list.
        songs.forEachIndexed { index, song ->
            val progress = 0.2f + (index + 1) * 0.3f / songs.size.coerceAtLeast(1)
            updateProgress(progress, "Encoding song '${song.title}'...")
            songsArray.put(JSONObject().apply {
                put("id", song.id)
                put("title", song.title)
                put("artist", song.artist)
                put("album", song.album)
                put("coverArtUrl", song.coverArtUrl)
                // The decoded file names are stored beside the URLs so restore can pass them to
                // resolveRestoredFileUri along with the original URL.
                put("coverFileName", PersistentStorageManager.extractDecodedFileName(song.coverArtUrl))
                put("mediaUrl", song.mediaUrl)
                put("audioFileName", PersistentStorageManager.extractDecodedFileName(song.mediaUrl))
                put("durationMs", song.durationMs)
                put("genre", song.genre)
                put("isLiked", song.isLiked)
            })
        }
        backupJson.put("songs", songsArray)

        // Serialized Playlists
        val playlistsArray = JSONArray()
        playlists.forEach { playlist ->
            playlistsArray.put(JSONObject().apply {
                put("id", playlist.id)
                put("title", playlist.title)
                put("description", playlist.description)
                put("coverArtUrl", playlist.coverArtUrl)
                put("coverFileName", PersistentStorageManager.extractDecodedFileName(playlist.coverArtUrl))
                put("creator", playlist.creator)
                
                // Song IDs from the ID list and the resolved songs, in order and without duplicates
                val songIdsArray = JSONArray()
                // A linked set keeps first-seen order and drops repeats, e.g. songIds a, b and
                // songs b, c give a, b, c.
                val orderedIds = linkedSetOf<String>()
                playlist.songIds.filter { !isTrialSongId(it) }.forEach { orderedIds.add(it) }
                playlist.songs.filter { !isTrialSong(it) }.forEach { orderedIds.add(it.id) }
                orderedIds.forEach { id ->
                    songIdsArray.put(id)
                }
                put("songIds", songIdsArray)
            })
        }
        backupJson.put("playlists", playlistsArray)

        // Serialized Artist configurations
        val artistsArray = JSONArray()
        // Created artist names and artist image values are written as stored, with images keyed by
        // artist name.
        createdArtists.forEach { artistsArray.put(it) }
        backupJson.put("createdArtists", artistsArray)

        val imagesObj = JSONObject()
        artistImages.forEach { (k, v) ->
            imagesObj.put(k, v)
        }
        backupJson.put("artistImages", imagesObj)

        // Serialize playlist sort types
        val sortObj = JSONObject()
        // Sort types for generated playlists are skipped and the rest are written by enum constant
        // name, which restore reads back as plain strings.
        sortTypes.forEach { (k, v) ->
            if (!k.startsWith("popular_") && !k.startsWith("mix_live_")) {
                sortObj.put(k, v.name)
            }
        }
        backupJson.put("playlistSortTypes", sortObj)

        // Serialize recently played IDs
        val recentPlaylistsArray = JSONArray()
        recentPlaylistIds.forEach { recentPlaylistsArray.put(it) }
        backupJson.put("recentPlaylistIds", recentPlaylistsArray)

        val recentSongsArray = JSONArray()
        recentSongIds.forEach { recentSongsArray.put(it) }
        backupJson.put("recentSongIds", recentSongsArray)

        return backupJson.toString(2)
    }

    /**
     * Sets progress to 0.5 at once, then the background job restarts it at 0.15 while building.
     * The backup file in the storage folder is overwritten on each backup.
     */
    fun backupToCloud(context: Any? = null) {
        updateProgress(0.5f, "Preparing backup payload...")
        scope.launch {
            try {
                val jsonStr = buildBackupJsonString(context)
                // Write JSON file to storage directory
                File(getStorageDir(), "brivonor_cloud_backup.json").writeText(jsonStr)
                updateProgress(1.0f, "Cloud Backup Saved Successfully!", false)
            } catch (e: Exception) {
                // Any failure while building or writing resets progress to 0 and ends the sync
                // with the exception message in the status.
                updateProgress(0f, "Backup failed: ${e.localizedMessage}", false)
            }
        }
    }

    // ==============================================
    // 5. RESTORE FROM CLOUD AUTO
    // ==============================================

    fun restoreAutomated(context: Any? = null) {
        // Runs on the IO scope and reads the same file backupToCloud writes; a missing file ends
        // the run with progress 0 and isSyncing false.
        scope.launch {
            try {
                val backupFile = File(getStorageDir(), "brivonor_cloud_backup.json")
                if (!backupFile.exists()) {
                    updateProgress(0f, "No local cloud backup file found.", false)
                    return@launch
                }
                val jsonStr = backupFile.readText()
                // Exceptions from parsing, such as invalid JSON or a songs entry that is not an
                // object, are caught below and reported as a failed restore.
                parseAndApplyBackupJson(context, jsonStr)
                updateProgress(1.0f, "Cloud Restore Completed Successfully!", false)
            } catch (e: Exception) {
                updateProgress(0f, "Restore failed: ${e.localizedMessage}", false)
            }
        }
    }

    /**
     * Applies settings first, then rebuilds songs, playlists, artists, sort types and recent IDs
     * into new collections and hands them to MusicRepository in one call, after which playback
     * state is restored. Throws on invalid JSON, so callers other than restoreAutomated must
     * handle that themselves.
     */
    fun parseAndApplyBackupJson(context: Any? = null, jsonString: String) {
        updateProgress(0.85f, "Parsing backup payload & applying catalog...")
        val backupJson = JSONObject(jsonString)

        val settingsObj = backupJson.optJSONObject("settings")
        // A backup without a settings section leaves settings and equalizer untouched.
        settingsObj?.let { applySettingsParametersJson(context, it) }

        val songsArray = backupJson.optJSONArray("songs") ?: JSONArray()
        val playlistsArray = backupJson.optJSONArray("playlists") ?: JSONArray()

        // 1. Re-parse Songs covering IDs, strings, files etc.
        val restoredSongs = mutableListOf<Song>()
        for (i in 0 until songsArray.length()) {
            val obj = songsArray.getJSONObject(i)
            // A blank or missing ID gets a generated local ID from the current time and the entry
            // index, e.g. entry 4 at time T becomes local_T_4.
            val id = obj.optString("id", "").ifBlank { "local_${System.currentTimeMillis()}_$i" }
            if (isTrialSongId(id)) continue
            val rawMediaUrl = obj.optString("mediaUrl", "")
            // The stored file name is preferred; entries without one derive it from the raw URL.
            val audioFileName = obj.optString("audioFileName", PersistentStorageManager.extractDecodedFileName(rawMediaUrl))
            val finalMediaUrl = PersistentStorageManager.resolveRestoredFileUri(rawMediaUrl, audioFileName, songId = id)
            
            val rawCoverUrl = obj.optString("coverArtUrl", "")
            val coverFileName = obj.optString("coverFileName", PersistentStorageManager.extractDecodedFileName(rawCoverUrl))
            val finalCoverUrl = PersistentStorageManager.resolveRestoredFileUri(rawCoverUrl, coverFileName, songId = id)

            // Missing fields take fallback values, e.g. a missing duration becomes 180000 ms. The
            // takeIf with continue skips adding a song that the trial check rejects after
            // construction.
            restoredSongs.add(
                Song(
                    id = id,
                    title = obj.optString("title", "Unknown Title"),
                    artist = obj.optString("artist", "Unknown Artist"),
                    album = obj.optString("album", "My Imports"),
                    coverArtUrl = finalCoverUrl,
                    mediaUrl = finalMediaUrl,
                    durationMs = obj.optLong("durationMs", 180_000L),
                    genre = obj.optString("genre", "Local Audio"),
                    isLiked = obj.optBoolean("isLiked", false)
                ).takeIf { !isTrialSong(it) } ?: continue
            )
        }

        // 2. Re-parse Custom Playlists
        val restoredPlaylists = mutableListOf<Playlist>()
        for (i in 0 until playlistsArray.length()) {
            val obj = playlistsArray.getJSONObject(i)
            // The generated ID is used only when the key is absent; a present but blank ID stays
            // blank, unlike for songs.
            val id = obj.optString("id", "custom_pl_${System.currentTimeMillis()}_$i")
            val rawCoverUrl = obj.optString("coverArtUrl", "")
            val coverFileName = obj.optString("coverFileName", PersistentStorageManager.extractDecodedFileName(rawCoverUrl))
            val finalCoverUrl = PersistentStorageManager.resolveRestoredFileUri(rawCoverUrl, coverFileName, playlistId = id)

            val songIdsArray = obj.optJSONArray("songIds") ?: JSONArray()
            val sIds = mutableListOf<String>()
            for (j in 0 until songIdsArray.length()) {
                val songId = songIdsArray.optString(j, "")
                if (songId.isNotBlank() && !isTrialSongId(songId)) sIds.add(songId)
            }

            // Playlists keep every non-trial ID in songIds, but songs holds only those found among
            // the restored songs, in songIds order. The lookup scans the restored list once per
            // ID.
            val resolvedSongs = sIds.mapNotNull { sId -> restoredSongs.find { it.id == sId } }
            // A restored playlist that fails isPlaylistSyncable is skipped by the continue, so
            // generated playlists in a backup are never restored.
            restoredPlaylists.add(
                Playlist(
                    id = id,
                    title = obj.optString("title", "Playlist"),
                    description = obj.optString("description", ""),
                    coverArtUrl = finalCoverUrl,
                    songIds = sIds,
                    songs = resolvedSongs,
                    creator = obj.optString("creator", "You")
                ).takeIf { isPlaylistSyncable(it) } ?: continue
            )
        }

        // 3. Re-map Created Artists & Artist Images
        val restoredCreatedArtists = mutableSetOf<String>()
        // Created artist names are trimmed and collected into a set, so blank names are dropped
        // and duplicates collapse to one.
        val artistsArray = backupJson.optJSONArray("createdArtists")
        if (artistsArray != null) {
            for (i in 0 until artistsArray.length()) {
                val artistName = artistsArray.optString(i, "").trim()
                if (artistName.isNotBlank()) {
                    restoredCreatedArtists.add(artistName)
                }
            }
        }

        val restoredArtistImages = mutableMapOf<String, String>()
        // Artist images are kept only when both name and value are non-blank, and each value is
        // re-resolved with the artist name.
        val imagesObj = backupJson.optJSONObject("artistImages")
        if (imagesObj != null) {
            val keysIter = imagesObj.keys()
            while (keysIter.hasNext()) {
                val key = keysIter.next()
                val imgVal = imagesObj.optString(key, "")
                if (key.isNotBlank() && imgVal.isNotBlank()) {
                    val resolvedImgVal = PersistentStorageManager.resolveRestoredFileUri(imgVal, artistName = key)
                    restoredArtistImages[key] = resolvedImgVal
                }
            }
        }

        // 4. Re-map sort selections
        val restoredSortTypes = mutableMapOf<String, String>()
        val sortObj = backupJson.optJSONObject("playlistSortTypes")
        if (sortObj != null) {
            val keysIter = sortObj.keys()
            while (keysIter.hasNext()) {
                val key = keysIter.next()
                val sortVal = sortObj.optString(key, "")
                // Sort values go to MusicRepository as the stored strings, with no check here
                // against the sort type names.
                if (key.isNotBlank() && sortVal.isNotBlank()) {
                    restoredSortTypes[key] = sortVal
                }
            }
        }

        val restoredRecentPlaylistIds = mutableListOf<String>()
        val recentPlaylistsArray = backupJson.optJSONArray("recentPlaylistIds")
        if (recentPlaylistsArray != null) {
            for (i in 0 until recentPlaylistsArray.length()) {
                val id = recentPlaylistsArray.optString(i, "")
                // Blank and generated playlist IDs are dropped; unlike backup, the IDs are not
                // checked against the restored playlists.
                if (id.isNotBlank() && !id.startsWith("popular_") && !id.startsWith("mix_live_")) {
                    restoredRecentPlaylistIds.add(id)
                }
            }
        }

        val restoredRecentSongIds = mutableListOf<String>()
        val recentSongsArray = backupJson.optJSONArray("recentSongIds")
        if (recentSongsArray != null) {
            for (i in 0 until recentSongsArray.length()) {
                val id = recentSongsArray.optString(i, "")
                if (id.isNotBlank() && !isTrialSongId(id)) {
                    restoredRecentSongIds.add(id)
                }
            }
        }

        updateProgress(0.95f, "Applying restored songs, artists & playlists...")
        // All restored collections reach the repository in a single call after parsing finishes. A
        // parse error therefore leaves the current catalog unchanged, while settings applied
        // earlier stay applied.
        MusicRepository.restoreFullCatalog(
            context = context,
            restoredSongs = restoredSongs,
            restoredPlaylists = restoredPlaylists,
            restoredCreatedArtists = restoredCreatedArtists,
            restoredArtistImages = restoredArtistImages,
            restoredPlaylistSortTypes = restoredSortTypes,
            restoredRecentPlaylistIds = restoredRecentPlaylistIds,
            restoredRecentSongIds = restoredRecentSongIds
        )
        MusicRepository.getArtists()
        // Playback state is restored only after the catalog is in place.
        PlaybackManager.restorePlaybackStateFromPrefs(context)
    }

    /**
     * Builds a Song from an audio file's name alone, with placeholder album, genre and cover and a
     * fixed duration; returns null on any exception.
     */
    fun reconstructSongFromAudioFile(context: Any? = null, audioFile: File): Song? {
        return try {
            val fileNameNoExt = audioFile.nameWithoutExtension
            var id: String
            var title: String
            var artist: String

            // A track_ prefix is stripped to give the ID, e.g. track_42 gives 42. Other names
            // become local_ plus the name with every character outside letters, digits, underscore
            // and hyphen replaced, e.g. Band - Hit Song gives local_Band_-_Hit_Song.
            if (fileNameNoExt.startsWith("track_")) {
                id = fileNameNoExt.removePrefix("track_")
            } else {
                id = "local_${fileNameNoExt.replace(Regex("[^a-zA-Z0-9_-]"), "_")}"
            }

            // Only the first " - " separates artist from title, e.g. A - B - C gives artist A and
            // title B - C; without it the whole name is the title.
            if (fileNameNoExt.contains(" - ")) {
                val parts = fileNameNoExt.split(" - ", limit = 2)
                artist = parts[0].trim()
                title = parts[1].trim()
            } else {
                title = fileNameNoExt
                artist = "Unknown Artist"
            }

            // mediaUrl is the file URI string of the audio file.
            Song(
                id = id,
                title = title,
                artist = artist,
                album = "My Imports",
                coverArtUrl = "",
                mediaUrl = audioFile.toURI().toString(),
                durationMs = 180_000L,
                genre = "Local Audio",
                isLiked = false
            )
        } catch (e: Exception) {
            null
        }
    }
}
