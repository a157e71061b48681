/*
 * Keeps the app's settings, local song catalog, custom playlists and artist data in step with one
 * JSON backup on Google Drive, and mirrors stored settings into StateFlows that screens observe.
 * Setters commit to SharedPreferences and then update the matching flow, while getters read the
 * preference and also push the value into the flow. A backup goes from Drive authorization through
 * buildBackupJsonString, whose settings block comes from buildSettingsParametersJson, to the
 * upload. A restore downloads the file and runs it through parseAndApplyBackupJson, which applies
 * settings first, then rebuilds songs, playlists and artists and hands them to MusicRepository.
 * Both runs report progress through updateProgress to syncState, and auto-sync compares a summed
 * hash and a stored time before it starts a backup.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.EqualizerManager
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.ui.screens.SettingsDriveViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Cloud backup/restore of settings, local songs, playlists and artists
// to and from a single JSON document on Google Drive.

object CloudBackupManager {
    /**
     * Preference file for this object's own cloud and suggestion settings: saved email, last sync
     * time, last data hash, auto-sync, suggestion flags and first name. The crossfade flag is not
     * kept here but in APP_PREFS_NAME.
     */
    private const val PREFS_NAME = "brivonor_cloud_prefs"
    private const val KEY_SAVED_EMAIL = "key_saved_email"
    private const val KEY_LAST_SYNC_TIME = "key_last_sync_time"
    /**
     * Integer sum of hash codes recorded after a successful backup or restore; checkAndRunAutoSync
     * compares it with a freshly computed sum to decide whether anything has changed.
     */
    private const val KEY_LAST_DATA_HASH = "key_last_data_hash"
    private const val KEY_AUTO_SYNC = "key_auto_sync"
    /**
     * Every method here that touches crossfade reads and writes this key in APP_PREFS_NAME, not in
     * PREFS_NAME.
     */
    private const val KEY_CROSSFADE = "key_crossfade"

    // Artist Suggestions settings flags
    private const val KEY_ONLINE_SUGGESTIONS_ENABLED = "key_online_suggestions_enabled"
    private const val KEY_ENHANCE_PLAYLISTS_ENABLED = "key_enhance_playlists_enabled"
    /**
     * Stored hours are clamped to 1..24 on every read and write, so a restored or hand-edited 0
     * reads back as 1 and 48 reads back as 24.
     */
    private const val KEY_SUGGESTIONS_REFRESH_HOURS = "key_suggestions_refresh_hours"

    // First name preference
    private const val KEY_SAVED_FIRST_NAME = "key_saved_first_name"

    // Other preference files included in backups
    private const val APP_PREFS_NAME = "brivonor_prefs"
    /**
     * These two files, together with APP_PREFS_NAME and PREFS_NAME, are the four preference files
     * dumped into and restored from the backup's preferences_dump block.
     */
    private const val EQ_PREFS_NAME = "brivonor_eq_prefs"
    private const val PLAYBACK_PREFS_NAME = "brivonor_playback_prefs"

    /**
     * Shared background scope for backup uploads, restore downloads and the post-restore
     * suggestion fetch; work launched on it runs on the IO dispatcher rather than the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Keys skipped both when dumping and when restoring preference files, so a restore never
     * overwrites this device's account email, last sync time or last data hash. Dropping one from
     * the set would let a restored backup carry another device's sync bookkeeping.
     */
    private val EXCLUDED_SYNC_KEYS = setOf(
        KEY_LAST_SYNC_TIME,
        KEY_LAST_DATA_HASH,
        KEY_SAVED_EMAIL
    )

    // Dedicated reactive sync state flow so any screen can observe progress
    private val _syncState = MutableStateFlow(CloudSyncState())
    /**
     * Each updateProgress call replaces the whole state object, so observers always get one
     * consistent snapshot of syncing flag, progress, message and completion.
     */
    val syncState: StateFlow<CloudSyncState> = _syncState.asStateFlow()

    // Reactive flows mirroring the settings preferences
    private val _crossfadeEnabledFlow = MutableStateFlow(false)
    /**
     * Starts at false, matching the preference default, until syncSettingsFlowsFromPrefs or a
     * getter loads the stored value.
     */
    val crossfadeEnabledFlow: StateFlow<Boolean> = _crossfadeEnabledFlow.asStateFlow()

    private val _autoSyncEnabledFlow = MutableStateFlow(false)
    val autoSyncEnabledFlow: StateFlow<Boolean> = _autoSyncEnabledFlow.asStateFlow()

    /**
     * Online suggestions, playlist enhancement and the 12-hour refresh start at the same defaults
     * their preference reads use, so observers see no jump when the stored value equals the
     * default.
     */
    private val _onlineSuggestionsEnabledFlow = MutableStateFlow(true)
    val onlineSuggestionsEnabledFlow: StateFlow<Boolean> = _onlineSuggestionsEnabledFlow.asStateFlow()

    private val _enhancePlaylistsEnabledFlow = MutableStateFlow(true)
    val enhancePlaylistsEnabledFlow: StateFlow<Boolean> = _enhancePlaylistsEnabledFlow.asStateFlow()

    private val _suggestionsRefreshHoursFlow = MutableStateFlow(12)
    val suggestionsRefreshHoursFlow: StateFlow<Int> = _suggestionsRefreshHoursFlow.asStateFlow()

    // First Name reactive observer flow
    private val _userFirstNameFlow = MutableStateFlow<String?>(null)
    /**
     * Null until a name is read or saved; getUserFirstName, saveUserFirstName, a restore and
     * syncSettingsFlowsFromPrefs all write to it.
     */
    val userFirstNameFlow: StateFlow<String?> = _userFirstNameFlow.asStateFlow()

    /**
     * Reads saved toggle settings from shared preferences and pushes their loaded
     * values into the reactive flows, ensuring they match the file system which
     * might have been freshly overwritten by a cloud restore file.
     */
    fun syncSettingsFlowsFromPrefs(context: Context) {
        // Two preference files are opened because crossfade lives in the app file, while every
        // other mirrored setting lives in the cloud file.
        val appPrefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
        val cloudPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Sync crossfade flow
        val crossfadeEnabled = appPrefs.getBoolean(KEY_CROSSFADE, false)
        _crossfadeEnabledFlow.value = crossfadeEnabled
        // PlaybackManager's flag is set together with the flow so playback and UI agree; every
        // crossfade write in this object updates both.
        PlaybackManager.isCrossfadeEnabled = crossfadeEnabled

        // Sync automatic sync flow
        _autoSyncEnabledFlow.value = cloudPrefs.getBoolean(KEY_AUTO_SYNC, false)

        // Sync artist suggestions dials and dropdown choice
        _onlineSuggestionsEnabledFlow.value = cloudPrefs.getBoolean(KEY_ONLINE_SUGGESTIONS_ENABLED, true)
        _enhancePlaylistsEnabledFlow.value = cloudPrefs.getBoolean(KEY_ENHANCE_PLAYLISTS_ENABLED, true)
        // The clamp matches getSuggestionsRefreshIntervalHours, so the flow never shows a value
        // outside 1..24, even if a restored dump stored one.
        _suggestionsRefreshHoursFlow.value = cloudPrefs.getInt(KEY_SUGGESTIONS_REFRESH_HOURS, 12).coerceIn(1, 24)

        // Sync First Name flow
        _userFirstNameFlow.value = cloudPrefs.getString(KEY_SAVED_FIRST_NAME, null)
        
        // Sync EqualizerManager instance
        EqualizerManager.init(context)
    }

    /**
     * Utility to safely broadcast updated macro progress value in [0.0, 1.0] range
     */
    fun updateProgress(progress: Float, statusMessage: String, isSyncing: Boolean = true) {
        // Progress is clamped to 0..1 for display, but completion is judged on the raw value, so
        // 1.0 or anything above marks the run completed. Failure paths pass 0 with isSyncing
        // false, which gives an idle state that is not completed.
        _syncState.value = CloudSyncState(
            isSyncing = isSyncing,
            progress = progress.coerceIn(0f, 1f),
            statusMessage = statusMessage,
            isCompleted = progress >= 1f
        )
    }

    /**
     * Checks if the device has any internet connectivity.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // Any exception from the system service lookup becomes false, so callers treat an error
        // the same as having no network.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            // No active network, or no capabilities for it, means offline. The check only asks
            // whether the network claims internet capability, not whether a connection has been
            // validated.
            val activeNetwork = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Delegates to MusicRepository so that backup, restore and the sync hash all share one rule
     * for which songs are trial content and must be left out.
     */
    fun isTrialSongId(songId: String): Boolean {
        return MusicRepository.isTrialSongId(songId)
    }

    fun isTrialSong(song: Song): Boolean {
        return MusicRepository.isTrialSong(song)
    }

    /**
     * Decides whether a playlist may go into a backup. It rejects the local and liked
     * pseudo-playlists, ids starting with popular_, mix_live_ or artist_ in any case, four system
     * creator names, and any playlist holding a trial song. For example, id popular_rock or
     * creator system returns false.
     */
    fun isPlaylistSyncable(playlist: Playlist): Boolean {
        if (playlist.id == "pl_local" || playlist.id == "liked_songs") return false
        if (playlist.id.startsWith("popular_", ignoreCase = true) ||
            playlist.id.startsWith("mix_live_", ignoreCase = true) ||
            playlist.id.startsWith("artist_", ignoreCase = true)
        ) return false
        if (playlist.creator.equals("Popular Artist", ignoreCase = true) ||
            playlist.creator.equals("Brivonor Mix", ignoreCase = true) ||
            playlist.creator.equals("System", ignoreCase = true) ||
            playlist.creator.equals("Artist", ignoreCase = true)
        ) return false
        // Both the resolved song list and the raw id list are checked, since either one may hold a
        // trial entry that the other lacks.
        if (playlist.songs.any { isTrialSong(it) }) return false
        if (playlist.songIds.any { isTrialSongId(it) }) return false
        return true
    }

    // --- Account Email Preferences ---

    fun getSavedAccountEmail(context: Context): String? {
        // Returns null when no email has been saved; backup and restore pass that null straight on
        // to the Drive authorization request.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SAVED_EMAIL, null)
    }

    /**
     * Uses apply, so the write happens asynchronously, unlike the setting setters below, which
     * commit.
     */
    fun saveAccountEmail(context: Context, email: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SAVED_EMAIL, email)
            .apply()
    }

    // --- User First Name Preferences ---

    fun getUserFirstName(context: Context): String? {
        // 1. First try reading from Brivonor's internal SharedPreferences
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored name that is blank counts as missing and falls through to the sign-in account.
        val savedName = prefs.getString(KEY_SAVED_FIRST_NAME, null)
        if (!savedName.isNullOrBlank()) {
            _userFirstNameFlow.value = savedName
            return savedName
        }

        // 2. Otherwise, attempt to read from the last Google Sign-In account
        try {
            val lastAccount = GoogleSignIn.getLastSignedInAccount(context)
            // The given name is preferred; otherwise the display name up to its first space is
            // used, so a two-word display name yields its first word. A null account leaves
            // firstName null, and the method returns null.
            val firstName = lastAccount?.givenName?.takeIf { it.isNotBlank() }
                ?: lastAccount?.displayName?.substringBefore(" ")?.takeIf { it.isNotBlank() }
            
            // A found name is saved, which also updates the flow, so later calls return from
            // preferences without touching the sign-in client.
            if (!firstName.isNullOrBlank()) {
                // Save it immediately so subsequent reads are a simple fast pref-read
                saveUserFirstName(context, firstName)
                return firstName
            }
        } catch (e: Exception) {
            // Errors from the sign-in client are only logged; the method then returns null as if
            // no name existed.
            Log.w("CloudBackupManager", "Could not read Google givenName", e)
        }

        return null
    }

    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, and the flow
     * is set to null.
     */
    fun saveUserFirstName(context: Context, firstName: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SAVED_FIRST_NAME, firstName)
            .apply()
        _userFirstNameFlow.value = firstName
    }

    // --- Cross-fade Setting Preferences ---

    fun isCrossfadeEnabled(context: Context): Boolean {
        // Reading also republishes the value to the flow and to PlaybackManager, so any caller of
        // this getter refreshes observers as a side effect.
        val enabled = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_CROSSFADE, false)
        _crossfadeEnabledFlow.value = enabled
        PlaybackManager.isCrossfadeEnabled = enabled
        return enabled
    }

    /**
     * Disk comes first, then the flow and the playback flag, so an observer reacting to the flow
     * already finds the new value in preferences.
     */
    fun setCrossfadeEnabled(context: Context, enabled: Boolean) {
        // Commit synchronously so re-launches pick up saved state immediately
        context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CROSSFADE, enabled)
            .commit()
        _crossfadeEnabledFlow.value = enabled
        PlaybackManager.isCrossfadeEnabled = enabled
    }

    // --- Automatic Sync Setting Preferences ---

    fun isAutoSyncEnabled(context: Context): Boolean {
        val enabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_SYNC, false)
        // Like the other getters, this mirrors the stored value into its flow; checkAndRunAutoSync
        // relies on it both to gate the run and to refresh observers.
        _autoSyncEnabledFlow.value = enabled
        return enabled
    }

    fun setAutoSyncEnabled(context: Context, enabled: Boolean) {
        // Commit synchronously so re-launches pick up saved state immediately
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AUTO_SYNC, enabled)
            .commit()
        _autoSyncEnabledFlow.value = enabled
    }

    /**
     * Turns auto-sync off once the library has been wiped, so the empty library is not backed up.
     */
    fun disableBackupOnLibraryWipe(context: Context) {
        // Only the auto-sync flag changes; the library and any existing Drive backup are left as
        // they are.
        setAutoSyncEnabled(context, false)
    }

    /**
     * Turns auto-sync on and starts a first backup to Drive; a consent request goes to [launcher].
     */
    fun enableBackupWithSignIn(
        driveViewModel: SettingsDriveViewModel,
        context: Context,
        launcher: ManagedActivityResultLauncher<IntentSenderRequest, *>
    ) {
        // The flag is committed before the backup starts, and nothing in this method turns it back
        // off, so it stays on if consent is declined or the backup fails.
        setAutoSyncEnabled(context, true)
        // Any consent request produced by the view model's backup is forwarded to launcher, which
        // presents it to the user.
        driveViewModel.startBackup(context) { request -> launcher.launch(request) }
    }

    // --- Artist Suggestions Preferences ---

    fun isOnlineSuggestionsEnabled(context: Context): Boolean {
        // Defaults to true, so suggestions are on until the user or a restore turns them off.
        val enabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ONLINE_SUGGESTIONS_ENABLED, true)
        _onlineSuggestionsEnabledFlow.value = enabled
        return enabled
    }

    fun setOnlineSuggestionsEnabled(context: Context, enabled: Boolean) {
        // Commit synchronously
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONLINE_SUGGESTIONS_ENABLED, enabled)
            .commit()
        // The flow is updated before the side effects below, so observers switch at once while the
        // erase or the fetch is still running.
        _onlineSuggestionsEnabledFlow.value = enabled
        // Disabling erases suggestions from both ArtistSuggestionsManager's saved store and
        // MusicRepository's trial suggestions. Enabling clears the removed-preview list and starts
        // a fetch, so this method returns before the fetch finishes.
        if (!enabled) {
            // Immediately erase all current recommendations from all UI flows and disk
            eraseAllArtistSuggestions(context)
        } else {
            // Clear previously removed preview songs
            PlaybackManager.clearRemovedPreviewSongs()
            // Asynchronously fetch fresh suggestions when re-enabled
            CoroutineScope(Dispatchers.IO).launch {
                // The fetch runs in a newly created IO scope rather than the shared one, and it
                // holds the passed context until it finishes.
                ArtistSuggestionsManager.fetchFreshLiveSuggestions(context)
            }
        }
    }

    fun isEnhancePlaylistsEnabled(context: Context): Boolean {
        val enabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENHANCE_PLAYLISTS_ENABLED, true)
        _enhancePlaylistsEnabledFlow.value = enabled
        return enabled
    }

    fun setEnhancePlaylistsEnabled(context: Context, enabled: Boolean) {
        // Commit synchronously so re-launches pick up saved state immediately
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENHANCE_PLAYLISTS_ENABLED, enabled)
            .commit()
        _enhancePlaylistsEnabledFlow.value = enabled
        // Only disabling has a side effect; turning enhancement back on starts no fetch, unlike
        // setOnlineSuggestionsEnabled.
        if (!enabled) {
            // Erase all specific artist recommendations from library flows and persistent file
            eraseAllArtistSuggestions(context)
        }
    }

    /**
     * Clears both places where suggestions are kept: the manager's saved copy and the repository's
     * in-memory trial suggestions.
     */
    fun eraseAllArtistSuggestions(context: Context) {
        ArtistSuggestionsManager.eraseSavedArtistSuggestions(context)
        MusicRepository.eraseArtistTrialSuggestions()
    }

    fun getSuggestionsRefreshIntervalHours(context: Context): Int {
        val hours = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_SUGGESTIONS_REFRESH_HOURS, 12)
        // Clamp example: a stored 0 becomes 1, 30 becomes 24 and 12 stays 12. The clamped value,
        // not the raw one, is published and returned.
        val clamped = hours.coerceIn(1, 24)
        _suggestionsRefreshHoursFlow.value = clamped
        return clamped
    }

    fun setSuggestionsRefreshIntervalHours(context: Context, hours: Int) {
        // Input is clamped before saving, so the stored value always lies within 1..24.
        val clamped = hours.coerceIn(1, 24)
        // Commit synchronously so re-launches read the correct refresh interval
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SUGGESTIONS_REFRESH_HOURS, clamped)
            .commit()
        // After the flow update, only ArtistSuggestionsManager's saved suggestions are erased, so
        // the next fetch uses the new interval. MusicRepository's trial suggestions stay in place
        // here, unlike in eraseAllArtistSuggestions.
        _suggestionsRefreshHoursFlow.value = clamped

        // Erase saved artist suggestions so they are refetched
        ArtistSuggestionsManager.eraseSavedArtistSuggestions(context)
    }

    // --- Generic SharedPreferences Data-Level Alignment Utilities ---

    private fun serializeSharedPreferences(context: Context, prefsFileName: String): JSONObject {
        // Dumps one preference file into a JSON object keyed by preference key, with each entry
        // shaped as {type, value} so restore can call the matching typed put. Blank keys, excluded
        // keys and null values are skipped.
        val prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        val dumpObj = JSONObject()
        val all = prefs.all
        for ((key, value) in all) {
            if (key.isNotBlank() && !EXCLUDED_SYNC_KEYS.contains(key) && value != null) {
                val entryObj = JSONObject()
                when (value) {
                    is Boolean -> {
                        entryObj.put("type", "boolean")
                        entryObj.put("value", value)
                    }
                    is Int -> {
                        entryObj.put("type", "int")
                        entryObj.put("value", value)
                    }
                    is Float -> {
                        entryObj.put("type", "float")
                        // Floats are stored as doubles because JSON numbers carry no float type.
                        // Restore narrows them back with toFloat, and the float-to-double-to-float
                        // trip always returns the same float.
                        entryObj.put("value", value.toDouble())
                    }
                    is Long -> {
                        entryObj.put("type", "long")
                        entryObj.put("value", value)
                    }
                    is String -> {
                        entryObj.put("type", "string")
                        entryObj.put("value", value)
                    }
                    is Set<*> -> {
                        entryObj.put("type", "string_set")
                        val arr = JSONArray()
                        // Only String members of the set are kept; any element of another type is
                        // dropped.
                        for (item in value.filterIsInstance<String>()) {
                            arr.put(item)
                        }
                        entryObj.put("value", arr)
                    }
                    else -> continue
                }
                // Entries with an unsupported value type never reach this line, because the else
                // branch continues with the next key.
                dumpObj.put(key, entryObj)
            }
        }
        return dumpObj
    }

    /**
     * Writes every typed entry of a dump back into the named preference file. The editor is never
     * cleared, so keys on the device that are absent from the dump survive, and a restore merges
     * rather than replaces.
     */
    private fun deserializeAndCommitSharedPreferences(
        context: Context,
        prefsFileName: String,
        dumpObj: JSONObject
    ) {
        val prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val keys = dumpObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.isNotBlank() && !EXCLUDED_SYNC_KEYS.contains(key)) {
                // A non-object entry is skipped; a missing or unknown type string matches no
                // branch and is skipped too.
                val entryObj = dumpObj.optJSONObject(key) ?: continue
                when (entryObj.optString("type", "")) {
                    "string_set" -> {
                        val arr = entryObj.optJSONArray("value") ?: JSONArray()
                        val set = mutableSetOf<String>()
                        for (i in 0 until arr.length()) {
                            // A null array element becomes an empty string through optString, and
                            // duplicates collapse because the target is a set.
                            set.add(arr.optString(i, ""))
                        }
                        editor.putStringSet(key, set)
                    }
                    "string" -> {
                        // A missing value falls back to each branch's default: empty string, 0,
                        // 0L, false or 0.0.
                        editor.putString(key, entryObj.optString("value", ""))
                    }
                    "int" -> {
                        editor.putInt(key, entryObj.optInt("value", 0))
                    }
                    "long" -> {
                        editor.putLong(key, entryObj.optLong("value", 0L))
                    }
                    "boolean" -> {
                        editor.putBoolean(key, entryObj.optBoolean("value", false))
                    }
                    "float" -> {
                        // Read as a double and narrowed, mirroring how serializeSharedPreferences
                        // widened it.
                        editor.putFloat(key, entryObj.optDouble("value", 0.0).toFloat())
                    }
                }
            }
        }
        // Use commit() to ensure changes are written synchronously before reading memory back
        editor.commit()
    }

    // --- Settings Alignment Utilities ---

    /**
     * Builds the settings block of the backup JSON: toggles, equalizer state,
     * full dumps of the app's preference files and catalog counts.
     */
    fun buildSettingsParametersJson(context: Context): JSONObject {
        // Equalizer and playback state are flushed to their preference files first, so the dumps
        // taken below hold the current in-memory values rather than older disk contents.
        EqualizerManager.flushPrefsToDisk(context)
        PlaybackManager.savePlaybackStateToPrefs(context)

        val appPrefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
        
        val eqState = EqualizerManager.eqState.value
        // Songs and playlists use the same trial and syncable filters as buildBackupJsonString, so
        // the counts match the arrays written into the backup.
        val songs = MusicRepository.songs.value.filterNot { isTrialSong(it) }
        val playlists = MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }
        val artists = MusicRepository.getArtists()
        
        val gainsArray = JSONArray()
        // Gains are widened to doubles for JSON, and the same array instance is put under both the
        // flat key and the structured block below.
        eqState.bandGainsDb.forEach { gain -> gainsArray.put(gain.toDouble()) }
        
        // The four dumps are keyed by preference file name, which is how
        // applySettingsParametersJson finds them again.
        val preferencesDump = JSONObject().apply {
            put(APP_PREFS_NAME, serializeSharedPreferences(context, APP_PREFS_NAME))
            put(PREFS_NAME, serializeSharedPreferences(context, PREFS_NAME))
            put(EQ_PREFS_NAME, serializeSharedPreferences(context, EQ_PREFS_NAME))
            put(PLAYBACK_PREFS_NAME, serializeSharedPreferences(context, PLAYBACK_PREFS_NAME))
        }

        return JSONObject().apply {
            put("app_version", "1.4.2")
            put("timestamp", System.currentTimeMillis())

            // 1. Global Player preferences (brivonor_prefs)
            put("crossfade_enabled", appPrefs.getBoolean(KEY_CROSSFADE, false))

            // 2. Cloud & Artist Suggestions preferences (brivonor_cloud_prefs)
            put("auto_sync_enabled", isAutoSyncEnabled(context))
            // Getters are used instead of raw reads, so building a backup also republishes these
            // values to their flows.
            put("online_suggestions_enabled", isOnlineSuggestionsEnabled(context))
            put("enhance_playlists_enabled", isEnhancePlaylistsEnabled(context))
            put("suggestions_refresh_hours", getSuggestionsRefreshIntervalHours(context))
            
            // 3. User First Name Preferences
            val firstName = getUserFirstName(context)
            // A missing name is written as an empty string. On restore a blank name is skipped, so
            // this field never clears a name that already exists on the target device.
            put("user_first_name", firstName ?: "")

            // 4. Equalizer States
            put("eq_enabled", eqState.isEnabled)
            put("eq_preset", eqState.presetName)
            put("eq_band_gains", gainsArray) // Flat key, also read on restore

            // 5. Structured Equalizer Block (includes frequency metadata)
            val equalizerObj = JSONObject().apply {
                put("enabled", eqState.isEnabled)
                put("preset_name", eqState.presetName)
                put("band_gains_db", gainsArray)
                put("band_frequencies", JSONArray(EqualizerManager.BAND_FREQUENCIES))
            }
            // Restore prefers this structured block and falls back to the flat eq_ keys only when
            // the block is absent.
            put("equalizer", equalizerObj)

            // 6. Full Generic SharedPreferences Dumps
            put("preferences_dump", preferencesDump)
            
            // 7. Catalog counts
            put("playlist_count", playlists.size)
            put("song_count", songs.size)
            put("artist_count", artists.size)
        }
    }

    /**
     * Applies the settings block of a backup: restores the preference dumps and
     * the individual settings, updates the reactive flows and restores the equalizer.
     */
    fun applySettingsParametersJson(context: Context, paramsObj: JSONObject) {
        // 1. Restore generic SharedPreferences Dumps
        val prefsDump = paramsObj.optJSONObject("preferences_dump")
        // Dumps are applied before the explicit fields below. Where both hold the same setting,
        // the explicit field, committed afterwards, wins.
        if (prefsDump != null) {
            for (prefsFileName in listOf(APP_PREFS_NAME, PREFS_NAME, EQ_PREFS_NAME, PLAYBACK_PREFS_NAME)) {
                val fileDump = prefsDump.optJSONObject(prefsFileName)
                if (fileDump != null) {
                    // Each file is committed synchronously inside the call, so its values are on
                    // disk before the editors below are opened.
                    deserializeAndCommitSharedPreferences(context, prefsFileName, fileDump)
                }
            }
        }

        // 2. Main App Preferences (brivonor_prefs)
        val appPrefsEditor = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE).edit()
        // Both editors collect the explicit settings and are committed together further down. Each
        // field is written only when its key exists in the backup, so older backups leave current
        // values alone.
        val cloudPrefsEditor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()

        if (paramsObj.has("crossfade_enabled")) {
            // optBoolean also accepts the strings true and false; any other non-boolean value
            // yields the default given here.
            val crossfadeEnabled = paramsObj.optBoolean("crossfade_enabled", false)
            appPrefsEditor.putBoolean(KEY_CROSSFADE, crossfadeEnabled)
            // Sync directly to the flow and PlaybackManager
            _crossfadeEnabledFlow.value = crossfadeEnabled
            PlaybackManager.isCrossfadeEnabled = crossfadeEnabled
        }

        // 2. Cloud & Suggestion Preferences (brivonor_cloud_prefs)
        if (paramsObj.has("auto_sync_enabled")) {
            val autoSync = paramsObj.optBoolean("auto_sync_enabled", false)
            cloudPrefsEditor.putBoolean(KEY_AUTO_SYNC, autoSync)
            // Sync flow live
            _autoSyncEnabledFlow.value = autoSync
        }
        if (paramsObj.has("online_suggestions_enabled")) {
            val suggEnabled = paramsObj.optBoolean("online_suggestions_enabled", true)
            cloudPrefsEditor.putBoolean(KEY_ONLINE_SUGGESTIONS_ENABLED, suggEnabled)
            // Sync flow live
            _onlineSuggestionsEnabledFlow.value = suggEnabled
            // A disabled flag erases suggestions at once, as setOnlineSuggestionsEnabled does. An
            // enabled flag starts no fetch here; parseAndApplyBackupJson fetches at its end when
            // the cache is stale.
            if (!suggEnabled) {
                eraseAllArtistSuggestions(context)
            }
        }
        if (paramsObj.has("enhance_playlists_enabled")) {
            val enhanceEnabled = paramsObj.optBoolean("enhance_playlists_enabled", true)
            cloudPrefsEditor.putBoolean(KEY_ENHANCE_PLAYLISTS_ENABLED, enhanceEnabled)
            // Sync flow live
            _enhancePlaylistsEnabledFlow.value = enhanceEnabled
            // The restored flag triggers the same erase as setEnhancePlaylistsEnabled when it is
            // off.
            if (!enhanceEnabled) {
                eraseAllArtistSuggestions(context)
            }
        }
        if (paramsObj.has("suggestions_refresh_hours")) {
            // Example: a backup value of 0 restores as 1 and 36 restores as 24, while a missing or
            // non-numeric value falls back to 12.
            val refreshHours = paramsObj.optInt("suggestions_refresh_hours", 12).coerceIn(1, 24)
            cloudPrefsEditor.putInt(KEY_SUGGESTIONS_REFRESH_HOURS, refreshHours)
            // Sync flow live
            _suggestionsRefreshHoursFlow.value = refreshHours
        }

        // 3. User First Name
        if (paramsObj.has("user_first_name")) {
            // Trimming makes a name of only spaces count as blank, so it is skipped.
            val firstName = paramsObj.optString("user_first_name", "").trim()
            if (firstName.isNotBlank()) {
                cloudPrefsEditor.putString(KEY_SAVED_FIRST_NAME, firstName)
                // Sync flow live
                _userFirstNameFlow.value = firstName
            }
        }
        
        // Commit changes to disk synchronously
        appPrefsEditor.commit()
        // Both commits finish before the equalizer restore and the final flow sync, which read
        // these files again.
        cloudPrefsEditor.commit()

        // 4. Restore Equalizer Settings
        val eqObj = paramsObj.optJSONObject("equalizer")
        // The equalizer is restored if either the structured block or a flat eq_ key exists;
        // otherwise the manager is only initialized, from whatever preferences the dump restored.
        if (eqObj != null || paramsObj.has("eq_enabled") || paramsObj.has("eq_preset")) {
            // Each value comes from the structured block when it is present, else from the flat
            // key. When the block exists but lacks a field, that field's own default is used and
            // the flat key is not consulted.
            val eqEnabled = eqObj?.optBoolean("enabled", false)
                ?: paramsObj.optBoolean("eq_enabled", false)
            val eqPreset = eqObj?.optString("preset_name", "Flat")
                ?: paramsObj.optString("eq_preset", "Flat")
            
            // Extract list of gains
            val gainsJson = eqObj?.optJSONArray("band_gains_db")
                ?: paramsObj.optJSONArray("eq_band_gains")
                
            // Gain elements that cannot be read become 0.0. An empty or missing gains array falls
            // back to the preset's gains from PRESET_MAP, and an unknown preset falls back to five
            // zero bands.
            val gainsList = if (gainsJson != null && gainsJson.length() > 0) {
                (0 until gainsJson.length()).map { gainsJson.optDouble(it, 0.0).toFloat() }
            } else {
                EqualizerManager.PRESET_MAP[eqPreset] ?: listOf(0f, 0f, 0f, 0f, 0f)
            }
            
            // Restore the equalizer state in EqualizerManager
            EqualizerManager.restoreFromCloud(context, eqEnabled, eqPreset, gainsList)
        } else {
            // Init defaults if absent in backup
            EqualizerManager.init(context)
        }
        
        // Immediate live broadcast of all flows
        syncSettingsFlowsFromPrefs(context)
    }

    /**
     * Automatically pushes configurations to Google Drive if 24 hours have passed
     * AND music database/preferences/library structure has mutated since last check.
     */
    fun checkAndRunAutoSync(context: Context) {
        // Init flows first
        syncSettingsFlowsFromPrefs(context)
        
        // Flows are refreshed before this gate, so observers see stored settings even when
        // auto-sync is off and the method returns here.
        if (!isAutoSyncEnabled(context)) return

        // These three collections use the same filters as the backup and the post-upload hash, so
        // the stored and fresh hashes describe the same data.
        val songs = MusicRepository.songs.value.filterNot { isTrialSong(it) }
        val playlists = MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }
        val createdArtists = MusicRepository.createdArtists.value

        // If we have literally ZERO items of any kind to back up, don't even run to prevent empty file saves
        if (songs.isEmpty() && playlists.isEmpty() && createdArtists.isEmpty()) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A device that has never synced reads 0 here, so the elapsed-time condition is met on its
        // first check.
        val lastSyncTime = prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
        val lastDataHash = prefs.getInt(KEY_LAST_DATA_HASH, 0)

        // Get a quick, efficient hashcode footprint of current catalog (including equalizers/settings!)
        val equalizerState = EqualizerManager.eqState.value
        // The order of this list matters for its hashCode. The same four getters in the same order
        // appear in backupToCloud and restoreAutomated, and any change must be made in all three
        // places or the stored and fresh hashes will not match.
        val settingsList = listOf(
            isOnlineSuggestionsEnabled(context),
            isEnhancePlaylistsEnabled(context),
            getSuggestionsRefreshIntervalHours(context),
            isCrossfadeEnabled(context)
        )
        val settingsHash = settingsList.hashCode()
        // Component hash codes are summed in Int arithmetic, which wraps on overflow. The sum is
        // only a change signal, and equal sums are read as no change.
        val currentDataHash = songs.hashCode() + 
                              playlists.hashCode() + 
                              createdArtists.hashCode() + 
                              MusicRepository.artistImages.value.hashCode() +
                              equalizerState.hashCode() +
                              settingsHash

        val now = System.currentTimeMillis()
        // 24 × 60 × 60 × 1000 = 86,400,000 ms; the 1000L operand makes the product a Long,
        // matching lastSyncTime.
        val ONE_DAY_MS = 24 * 60 * 60 * 1000L

        // 24-hour rolling calendar elapsed check and if anything has mutated
        if ((now - lastSyncTime >= ONE_DAY_MS) && (currentDataHash != lastDataHash)) {
            // Auto-sync runs in the background
            backupToCloud(context)
            // backupToCloud stores the sync time and data hash once the upload succeeds.
        }
    }

    // --- Backup / Restore Business Core ---

    /**
     * Cloud Backup: requests Drive authorization, then builds the backup JSON
     * (settings, local songs, custom playlists, artists) and uploads it.
     */
    fun backupToCloud(context: Context) {
        // The saved email may be null; it is passed straight through to the authorization request.
        val email = getSavedAccountEmail(context)

        // Work continues only in onAccessToken, which launches the build and upload on the shared
        // IO scope, off the caller's thread.
        GoogleDriveManager.requestDriveAuthorization(
            context = context,
            accountEmail = email,
            onConsentRequired = { },
            onAccessToken = { accessToken ->
                scope.launch {
                    try {
                        // Building reports its own progress from 0.15 up to 0.5. Any exception it
                        // throws lands in the catch below and resets the state to idle at progress
                        // 0.
                        val jsonString = buildBackupJsonString(context)

                        // The size shown is the string length divided by 1024 with integer
                        // division, so a 3,000-character payload shows as 2KB. Characters are
                        // counted, not encoded bytes.
                        updateProgress(0.55f, "Uploading ${jsonString.length / 1024}KB database into Drive root space...")

                        val uploadRes = GoogleDriveManager.uploadBackupToDrive(accessToken, jsonString)

                        uploadRes.onSuccess {
                            updateProgress(1.0f, "Settings & tracks synchronized successfully!", isSyncing = false)

                            // Record sync time and data hash so auto-sync does not repeat the same backup
                            val now = System.currentTimeMillis()
                            // The hash is rebuilt from the same components, in the same order, as
                            // in checkAndRunAutoSync, using the state at the time the upload
                            // completes.
                            val equalizerState = EqualizerManager.eqState.value
                            val settingsList = listOf(
                                isOnlineSuggestionsEnabled(context),
                                isEnhancePlaylistsEnabled(context),
                                getSuggestionsRefreshIntervalHours(context),
                                isCrossfadeEnabled(context)
                            )
                            val suggestionsHash = settingsList.hashCode()
                            val currentDataHash = MusicRepository.songs.value.filterNot { isTrialSong(it) }.hashCode() +
                                                  MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }.hashCode() +
                                                  MusicRepository.createdArtists.value.hashCode() +
                                                  MusicRepository.artistImages.value.hashCode() +
                                                  equalizerState.hashCode() +
                                                  suggestionsHash

                            // Time and hash are stored only on success. After a failed upload the
                            // old values remain, so auto-sync tries again on its next check when
                            // the data differs.
                            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                .putLong(KEY_LAST_SYNC_TIME, now)
                                .putInt(KEY_LAST_DATA_HASH, currentDataHash)
                                .apply()
                        }.onFailure { ex ->
                            ex.printStackTrace()
                            updateProgress(0f, "Backup upload failed: ${ex.localizedMessage}", isSyncing = false)
                        }
                    } catch (ex: Exception) {
                        // This catch covers errors from building the JSON and exceptions thrown by
                        // the upload call itself.
                        ex.printStackTrace()
                        updateProgress(0f, "Backup failed: ${ex.localizedMessage}", isSyncing = false)
                    }
                }
            }
        )
    }

    /**
     * Automated Restore: requests Drive authorization, downloads the cloud JSON backup
     * and applies settings and the local catalog from it.
     */
    fun restoreAutomated(context: Context) {
        // As in backupToCloud, a null saved email is passed on, and everything after authorization
        // runs on the shared IO scope.
        val email = getSavedAccountEmail(context)

        GoogleDriveManager.requestDriveAuthorization(
            context = context,
            accountEmail = email,
            onConsentRequired = { },
            onAccessToken = { accessToken ->
                scope.launch {
                    // Progress runs 0.20 while searching and 0.45 once a file is found;
                    // parseAndApplyBackupJson then reports 0.85 and 0.95, and success ends at 1.
                    updateProgress(0.20f, "Searching Google Drive for JSON cloud database...")

                    val searchRes = GoogleDriveManager.checkForBackupFile(accessToken)
                    searchRes.onSuccess { fileId ->
                        if (fileId == null) {
                            updateProgress(0f, "No valid cloud backup found.", isSyncing = false)
                            // return@launch leaves the whole coroutine from inside the onSuccess
                            // lambda, which the language allows only because that lambda is
                            // inlined.
                            return@launch
                        }

                        updateProgress(0.45f, "Received backup file pointer ${fileId}, retrieving database payload...")

                        val dlRes = GoogleDriveManager.downloadBackupFile(accessToken, fileId)
                        dlRes.onSuccess { jsonString ->
                            try {
                                // Parsing applies settings and then rebuilds the catalog. An
                                // exception anywhere inside, including malformed JSON, is caught
                                // below and reported as corruption.
                                parseAndApplyBackupJson(context, jsonString)
                                updateProgress(1f, "Local cloud environment successfully magic-restored!", isSyncing = false)

                                // Record sync time and data hash so an immediate auto-sync does not overwrite
                                val now = System.currentTimeMillis()
                                // Recording the hash of the restored state makes the next
                                // checkAndRunAutoSync see no change, so it does not upload the
                                // freshly restored data straight back.
                                val equalizerState = EqualizerManager.eqState.value
                                val suggestionsHash = listOf(
                                    isOnlineSuggestionsEnabled(context),
                                    isEnhancePlaylistsEnabled(context),
                                    getSuggestionsRefreshIntervalHours(context),
                                    isCrossfadeEnabled(context)
                                ).hashCode()
                                val currentDataHash = MusicRepository.songs.value.filterNot { isTrialSong(it) }.hashCode() +
                                                      MusicRepository.customPlaylists.value.filter { isPlaylistSyncable(it) }.hashCode() +
                                                      MusicRepository.createdArtists.value.hashCode() +
                                                      MusicRepository.artistImages.value.hashCode() +
                                                      equalizerState.hashCode() +
                                                      suggestionsHash

                                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                    .putLong(KEY_LAST_SYNC_TIME, now)
                                    .putInt(KEY_LAST_DATA_HASH, currentDataHash)
                                    .apply()
                            } catch (pEx: Exception) {
                                pEx.printStackTrace()
                                updateProgress(0f, "File corruption detected during configuration injection.", isSyncing = false)
                            }
                        }.onFailure { dEx ->
                            dEx.printStackTrace()
                            updateProgress(0f, "Backup download failure: ${dEx.localizedMessage}", isSyncing = false)
                        }
                    }.onFailure { ex ->
                        ex.printStackTrace()
                        updateProgress(0f, "Backup search failed: ${ex.localizedMessage}", isSyncing = false)
                    }
                }
            }
        )
    }

    /**
     * Builds the backup catalog (settings, songs, playlists, artists, sort types, recents)
     * into a single pretty-printed backup JSON String.
     */
    fun buildBackupJsonString(context: Context): String {
        // The settings block and song encoding below move progress from 0.15 up to 0.5 before the
        // caller reports the upload.
        updateProgress(0.15f, "Encoding settings, metadata & local playlists...")

        val songs = MusicRepository.songs.value.filterNot { isTrialSong(it) }
        val allPlaylists = MusicRepository.customPlaylists.value
        val playlists = allPlaylists.filter { isPlaylistSyncable(it) }
        val createdArtists = MusicRepository.createdArtists.value
        val artistImages = MusicRepository.artistImages.value
        val playlistSortTypes = MusicRepository.playlistSortTypes.value
        // liked_songs and pl_local are added so that recent entries for these two built-in
        // playlists survive, even though isPlaylistSyncable rejects them as playlists.
        val syncablePlaylistIds = playlists.map { it.id }.toSet() + setOf("liked_songs", "pl_local")
        val recentPlaylistIds = MusicRepository.recentPlaylistIds.value.filter { id ->
            id in syncablePlaylistIds &&
                !id.startsWith("popular_") &&
                !id.startsWith("mix_live_")
        }
        // Recent song ids lose only trial entries; ids of songs that are not in the backup are
        // still written.
        val recentSongIds = MusicRepository.recentSongIds.value.filterNot { isTrialSongId(it) }

        val backupJson = JSONObject().apply {
            put("version", "1.4.2")
            put("timestamp", System.currentTimeMillis())

            // All preferences settings
            put("settings", buildSettingsParametersJson(context))

            // Songs array (metadata and file names)
            val arr = JSONArray()
            // Progress moves from just above 0.2 to 0.5 across the songs. With 10 songs, index 0
            // gives 1 × 0.3 / 10 + 0.2 = 0.23 and index 9 gives 0.5. The coerceAtLeast(1) guard
            // avoids division by zero when the loop has no songs.
            songs.forEachIndexed { index, song ->
                val progressFraction = (index + 1) * 0.3f / songs.size.coerceAtLeast(1) + 0.2f
                updateProgress(progressFraction, "Encoding song '${song.title}'...")

                arr.put(JSONObject().apply {
                    put("id", song.id)
                    put("title", song.title)
                    put("artist", song.artist)
                    put("album", song.album)
                    put("coverArtUrl", song.coverArtUrl)
                    // Alongside each full URL, the decoded file name is stored; restore uses it to
                    // find the file on a device where the path differs.
                    put("coverFileName", PersistentStorageManager.extractDecodedFileName(song.coverArtUrl))
                    put("mediaUrl", song.mediaUrl)
                    put("audioFileName", PersistentStorageManager.extractDecodedFileName(song.mediaUrl))
                    put("durationMs", song.durationMs)
                    put("genre", song.genre)
                    put("isLiked", song.isLiked)
                })
            }
            put("songs", arr)

            // Playlists (only pure local custom playlists are synced across cloud)
            val plArr = JSONArray()
            playlists.forEach { pl ->
                plArr.put(JSONObject().apply {
                    put("id", pl.id)
                    put("title", pl.title)
                    put("description", pl.description)
                    put("coverArtUrl", pl.coverArtUrl)
                    put("coverFileName", PersistentStorageManager.extractDecodedFileName(pl.coverArtUrl))
                    put("creator", pl.creator)
                    
                    // Ids from songIds come first, then ids of resolved songs, with duplicates
                    // dropped and first-seen order kept. For example, songIds [a, b] and songs [b,
                    // c] are written as [a, b, c].
                    val songIdSet = linkedSetOf<String>()
                    pl.songIds.filterNot { isTrialSongId(it) }.forEach { songIdSet += it }
                    pl.songs.filterNot { isTrialSong(it) }.forEach { songIdSet += it.id }
                    
                    val songIdsArr = JSONArray()
                    songIdSet.forEach { id -> songIdsArr.put(id) }
                    put("songIds", songIdsArr)
                })
            }
            put("playlists", plArr)

            // Created artists
            val artistsArr = JSONArray()
            // Created artist names are written as stored; restore trims them and drops blanks.
            createdArtists.forEach { artistName -> artistsArr.put(artistName) }
            put("createdArtists", artistsArr)

            val imgObj = JSONObject()
            // Artist image values are written as they are; on restore each one is passed through
            // resolveRestoredFileUri.
            artistImages.forEach { (name, img) -> imgObj.put(name, img) }
            put("artistImages", imgObj)

            val sortTypesObj = JSONObject()
            // Sort types keyed by popular_ or mix_live_ ids are dropped, and each value is stored
            // by its name.
            playlistSortTypes.forEach { (key, value) ->
                if (!key.startsWith("popular_") && !key.startsWith("mix_live_")) {
                    sortTypesObj.put(key, value.name)
                }
            }
            put("playlistSortTypes", sortTypesObj)

            val recentPlaylistArray = JSONArray()
            recentPlaylistIds.forEach { playlistId -> recentPlaylistArray.put(playlistId) }
            put("recentPlaylistIds", recentPlaylistArray)

            val recentSongArray = JSONArray()
            recentSongIds.forEach { songId -> recentSongArray.put(songId) }
            put("recentSongIds", recentSongArray)
        }

        // Output is indented by two spaces per level.
        return backupJson.toString(2)
    }

    /**
     * FileNotFoundException is declared for Java callers. Any JSON or file error propagates to the
     * caller, and restoreAutomated catches it.
     */
    @Throws(FileNotFoundException::class)
    fun parseAndApplyBackupJson(context: Context, jsonString: String) {
        updateProgress(0.85f, "Parsing backup payload & remapping device storage paths...")
        // Malformed text throws JSONException here, before anything has been changed.
        val backupJson = JSONObject(jsonString)

        // 1. Restore preferences/configurations
        val settingsObj = backupJson.optJSONObject("settings")
        // Settings are applied before the catalog, so the restored playback and suggestion
        // preferences are in place for the final steps.
        if (settingsObj != null) {
            applySettingsParametersJson(context, settingsObj)
        }

        // 2. Initialize directories
        val songsArray = backupJson.optJSONArray("songs") ?: JSONArray()
        val playlistsArray = backupJson.optJSONArray("playlists") ?: JSONArray()

        // Both folders are created if missing, since the lookups and art extraction below list or
        // write into them.
        val localMusicDir = File(context.filesDir, "local_music")
        localMusicDir.mkdirs()
        val albumArtDir = File(context.filesDir, "album_art")
        albumArtDir.mkdirs()

        // 3. Reconstruct Songs Array (including base64 audio payload decoding!)
        val restoredSongs = mutableListOf<Song>()
        // Collects lower-cased file names of audio already tied to a restored song, so the disk
        // scan below does not create a second song for the same file.
        val mappedAudioFiles = mutableSetOf<String>()
        for (i in 0 until songsArray.length()) {
            // An element that is not a JSON object throws here and aborts the rest of the restore,
            // after the settings were already applied.
            val songObj = songsArray.getJSONObject(i)
            
            // A blank or missing id is replaced with one built from the current time and the
            // index; the fourth entry, for example, gets local_<millis>_3.
            val songId = songObj.optString("id", "").ifBlank {
                "local_${System.currentTimeMillis()}_$i"
            }
            // Trial songs are skipped before any file is written for them.
            if (isTrialSongId(songId)) continue

            // --- Base64 Binary Audio Payload Processor ---
            val base64Audio = songObj.optString("mediaPayload", "")
            var rawMediaUrl = songObj.optString("mediaUrl", "")
            val explicitAudioFileName = songObj.optString("audioFileName", "")
            
            val rawCoverUrl = songObj.optString("coverArtUrl", "")
            val explicitCoverFileName = songObj.optString("coverFileName", "")

            // Audio is decoded and written only when an entry carries a mediaPayload. A decode or
            // write error is printed, and the entry continues with its stored mediaUrl.
            if (base64Audio.isNotBlank()) {
                try {
                    val decodedBytes = Base64.decode(base64Audio, Base64.DEFAULT)
                    // fileWithinDir returns null when the id would place the file outside
                    // local_music; then nothing is written and mediaUrl stays unchanged.
                    val dest = fileWithinDir(localMusicDir, "track_$songId.mp3")
                    if (dest != null) {
                        dest.writeBytes(decodedBytes)
                        rawMediaUrl = Uri.fromFile(dest).toString()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Resolve sub-folder active local audio mp3 assets on storage
            var resMediaUrl = PersistentStorageManager.resolveRestoredFileUri(
                context, rawMediaUrl, explicitAudioFileName
            )
            var currentMusicFile = PersistentStorageManager.resolveLocalFile(
                context, resMediaUrl, explicitAudioFileName
            )
            
            // A resolved file counts only if it exists and is non-empty; a missing or zero-byte
            // file sends the entry into the search below.
            if (currentMusicFile != null && currentMusicFile.exists() && currentMusicFile.length() > 0) {
                resMediaUrl = Uri.fromFile(currentMusicFile).toString()
            } else {
                // If local audio path lookup failed by FileName/URI extraction,
                // try matching by songId or metadata (Title & Artist) on the newly installed device!
                val title = songObj.optString("title", "").trim()
                val artist = songObj.optString("artist", "").trim()
                // Cleaning keeps only letters, digits, spaces, underscore and hyphen. For example,
                // title Hello! by artist A/B becomes Hello by AB, which matches a file named AB -
                // Hello.
                val cleanTitle = title.replace(Regex("[^a-zA-Z0-9 _-]"), "").trim()
                val cleanArtist = artist.replace(Regex("[^a-zA-Z0-9 _-]"), "").trim()

                // The first matching file in listFiles order is taken, and that order is not
                // defined, so with several candidates the pick may differ between devices. The
                // last test accepts any file whose decoded name contains the clean title, the
                // loosest of the matches.
                currentMusicFile = localMusicDir.listFiles()?.find { f ->
                    if (!f.isFile || f.length() <= 0) return@find false
                    
                    // 1. Match internal app native ID storage name
                    if (f.nameWithoutExtension == "track_$songId" || f.name.contains(songId)) return@find true
                    
                    // 2. Fallback to matching the clean filename metadata pair ("Artist - Title")
                    if (cleanTitle.isNotBlank()) {
                        val decodedFName = try { Uri.decode(f.nameWithoutExtension) } catch (e: Exception) { f.nameWithoutExtension }
                        
                        val fNameMatches = f.nameWithoutExtension.equals("$cleanArtist - $cleanTitle", ignoreCase = true) ||
                                           decodedFName.equals("$cleanArtist - $cleanTitle", ignoreCase = true) ||
                                           decodedFName.equals("$artist - $title", ignoreCase = true) ||
                                           f.nameWithoutExtension.endsWith(" - $cleanTitle", ignoreCase = true) ||
                                           decodedFName.endsWith(" - $cleanTitle", ignoreCase = true) ||
                                           decodedFName.contains(cleanTitle, ignoreCase = true)
                                           
                        if (fNameMatches) return@find true
                    }
                    
                    false
                }
                
                if (currentMusicFile != null) {
                    resMediaUrl = Uri.fromFile(currentMusicFile).toString()
                }
            }
            // The resolved name is recorded even when no file was found, as long as the URL yields
            // a name.
            val currentFileName = PersistentStorageManager.extractDecodedFileName(resMediaUrl)
            if (currentFileName.isNotBlank()) {
                mappedAudioFiles.add(currentFileName.lowercase(Locale.ROOT))
            }

            // Resolve sub-folder active cover art assets
            var resCoverUrl = PersistentStorageManager.resolveRestoredFileUri(
                context, rawCoverUrl, explicitCoverFileName
            )
            val currentCoverFile = PersistentStorageManager.resolveLocalFile(
                context, resCoverUrl, explicitCoverFileName
            )
            
            // The cover lookup mirrors the audio lookup: a resolved, existing, non-empty file
            // wins, and remote http or https URLs are kept as they are.
            if (currentCoverFile != null && currentCoverFile.exists() && currentCoverFile.length() > 0) {
                resCoverUrl = Uri.fromFile(currentCoverFile).toString()
            } else {
                // If it's a remote URL (http/https), don't try to parse or restore it as local art!
                if (resCoverUrl.startsWith("http://", ignoreCase = true) || resCoverUrl.startsWith("https://", ignoreCase = true)) {
                    // Do nothing, trust the incoming URL exactly as it is!
                } else {
                    // Unified fallback: match exact name, check embedded art,
                    // or leave it as resolved if all checks fail
                    val matchingArtFile = albumArtDir.listFiles()?.find { f ->
                        f.isFile && f.length() > 0 && f.nameWithoutExtension == "art_$songId"
                    }
                    // The local fallbacks run in order: an existing art_<id> file, then art
                    // extracted from the matched audio into art_<id>.jpg. If neither works, the
                    // resolved URL is kept.
                    if (matchingArtFile != null) {
                        resCoverUrl = Uri.fromFile(matchingArtFile).toString()
                    } else if (currentMusicFile != null && currentMusicFile.exists() && currentMusicFile.length() > 0) {
                        val artBytes = GoogleDriveSyncManager.extractEmbeddedArtworkBytes(currentMusicFile)
                        val extractedFile = fileWithinDir(albumArtDir, "art_$songId.jpg")
                        // Art is written only when bytes were found and the target stays inside
                        // album_art, and the URL switches only if the written file then exists and
                        // is non-empty.
                        if (artBytes != null && artBytes.isNotEmpty() && extractedFile != null) {
                            extractedFile.writeBytes(artBytes)
                            if (extractedFile.exists() && extractedFile.length() > 0) {
                                resCoverUrl = Uri.fromFile(extractedFile).toString()
                            }
                        }
                    }
                }
            }

            // Missing fields take fixed defaults, such as 180,000 ms for duration and My Imports
            // for album. optString and optLong defaults apply only when a key is absent or
            // unreadable, so an empty title string stays empty.
            val reconstructed = Song(
                id = songId,
                title = songObj.optString("title", "Unknown Title"),
                artist = songObj.optString("artist", "Unknown Artist"),
                album = songObj.optString("album", "My Imports"),
                coverArtUrl = resCoverUrl,
                mediaUrl = resMediaUrl,
                durationMs = songObj.optLong("durationMs", 180_000L),
                genre = songObj.optString("genre", "Local Audio"),
                isLiked = songObj.optBoolean("isLiked", false)
            )

            // The rebuilt song is checked again, since the trial rule for a song may look at more
            // than its id.
            if (!isTrialSong(reconstructed)) {
                restoredSongs.add(reconstructed)
            }
        }

        // 3.5 Disk-level discovery:
        // Audio files in the music folder that no restored song points to are
        // rebuilt from their embedded metadata and file names.
        val audioFiles = localMusicDir.listFiles { _, name ->
            name.endsWith(".mp3", ignoreCase = true) ||
            name.endsWith(".wav", ignoreCase = true) ||
            name.endsWith(".flac", ignoreCase = true) ||
            name.endsWith(".m4a", ignoreCase = true) ||
            name.endsWith(".ogg", ignoreCase = true)
        }

        // Each file is compared by both its raw and its URL-decoded lower-case name. For example,
        // a mapped my song.mp3 matches a file named My%20Song.mp3.
        audioFiles?.forEach { file ->
            val fNameLower = file.name.lowercase(Locale.ROOT)
            val decodedFNameLower = try {
                Uri.decode(file.name).lowercase(Locale.ROOT)
            } catch (e: Exception) {
                fNameLower
            }
            
            if (!mappedAudioFiles.contains(fNameLower) && !mappedAudioFiles.contains(decodedFNameLower) && file.length() > 0) {
                val reconstructed = reconstructSongFromAudioFile(context, file)
                if (reconstructed != null) {
                    // A rebuilt song whose id already exists is dropped, so the song built from
                    // the JSON takes precedence.
                    if (restoredSongs.none { it.id == reconstructed.id }) {
                        restoredSongs.add(reconstructed)
                        mappedAudioFiles.add(fNameLower) // Exclude from duplicate lookups
                    }
                }
            }
        }

        // 4. Reconstruct Playlists
        val restoredPlaylists = mutableListOf<Playlist>()
        for (i in 0 until playlistsArray.length()) {
            val plObj = playlistsArray.getJSONObject(i)
            // The fallback id applies only when the key is missing or null.
            val plId = plObj.optString("id", "custom_pl_${System.currentTimeMillis()}_$i")
            val plTitle = plObj.optString("title", "Playlist")
            val plDescription = plObj.optString("description", "")
            val rawPlUrl = plObj.optString("coverArtUrl", "")
            val plCovFileName = plObj.optString("coverFileName", "")
            val creator = plObj.optString("creator", "You")

            val songIdsArr = plObj.optJSONArray("songIds") ?: JSONArray()
            val songIds = mutableListOf<String>()
            for (j in 0 until songIdsArr.length()) {
                val songId = songIdsArr.optString(j, "")
                // Blank and trial ids are removed from the playlist's id list.
                if (songId.isNotBlank() && !isTrialSongId(songId)) {
                    songIds.add(songId)
                }
            }

            // Locate the restored songs for this playlist.
            // This runs after both the JSON loop and the disk-level discovery,
            // so songs rebuilt from audio files are found as well.
            val plSongs = songIds.mapNotNull { sid ->
                restoredSongs.find { restoredSong -> restoredSong.id == sid }
            }
            
            val resPlaylistCoverUrl = PersistentStorageManager.resolveRestoredFileUri(
                context, rawPlUrl, plCovFileName
            )

            // Ids with no restored song stay in songIds but add nothing to songs, so songs may be
            // shorter than songIds.
            val candidatePlaylist = Playlist(
                id = plId,
                title = plTitle,
                description = plDescription,
                coverArtUrl = resPlaylistCoverUrl,
                songIds = songIds,
                songs = plSongs,
                creator = creator
            )

            // Only add the playlist to "custom playlists" if it's a custom user playlist.
            if (isPlaylistSyncable(candidatePlaylist)) {
                // Syncability is checked again on the rebuilt playlist, so entries with a system
                // id or creator, or with trial songs, never reach the repository.
                restoredPlaylists.add(candidatePlaylist)
            }
        }

        // 5. Re-link Artists
        val createdArtists = mutableSetOf<String>()
        val createdArtistsArr = backupJson.optJSONArray("createdArtists")
        if (createdArtistsArr != null) {
            for (i in 0 until createdArtistsArr.length()) {
                val artName = createdArtistsArr.optString(i, "")
                // Names are trimmed and collected in a set, so ' Band ' and 'Band' become one
                // entry.
                val sanitizedName = artName.trim()
                if (sanitizedName.isNotBlank()) {
                    createdArtists.add(sanitizedName)
                }
            }
        }

        val artistImages = mutableMapOf<String, String>()
        val imgObj = backupJson.optJSONObject("artistImages")
        if (imgObj != null) {
            val keys = imgObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val rawImgUri = imgObj.optString(key, "")
                if (key.isNotBlank() && rawImgUri.isNotBlank()) {
                    // Image URIs are remapped for this device in the same way as song and playlist
                    // covers.
                    val resImgUri = PersistentStorageManager.resolveRestoredFileUri(context, rawImgUri)
                    artistImages[key] = resImgUri
                }
            }
        }

        // Sort types are kept as their stored name strings; blank keys or values are dropped.
        val sortTypes = mutableMapOf<String, String>()
        val sortObj = backupJson.optJSONObject("playlistSortTypes")
        if (sortObj != null) {
            val keys = sortObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val valStr = sortObj.optString(key, "")
                if (key.isNotBlank() && valStr.isNotBlank()) {
                    sortTypes[key] = valStr
                }
            }
        }

        val restoredRecentPlaylistIds = mutableListOf<String>()
        backupJson.optJSONArray("recentPlaylistIds")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "")
                // Only popular_ and mix_live_ prefixes are filtered here; the id is not checked
                // against the restored playlists.
                if (id.isNotBlank() && !id.startsWith("popular_") && !id.startsWith("mix_live_")) {
                    restoredRecentPlaylistIds.add(id)
                }
            }
        }

        val restoredRecentSongIds = mutableListOf<String>()
        backupJson.optJSONArray("recentSongIds")?.let { arr ->
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "")
                // Blank and trial ids are dropped; ids of songs that were not restored are still
                // kept.
                if (id.isNotBlank() && !isTrialSongId(id)) {
                    restoredRecentSongIds.add(id)
                }
            }
        }

        // 6. Save into MusicRepository
        updateProgress(0.95f, "Applying restored songs, artists & playlists...")
        // All rebuilt collections are handed over in one call after parsing ends, so an error
        // earlier in parsing leaves the repository untouched, even though settings from the first
        // step were already applied.
        MusicRepository.restoreFullCatalog(
            context = context,
            restoredSongs = restoredSongs,
            restoredPlaylists = restoredPlaylists,
            restoredCreatedArtists = createdArtists,
            restoredArtistImages = artistImages,
            restoredPlaylistSortTypes = sortTypes,
            restoredRecentPlaylistIds = restoredRecentPlaylistIds,
            restoredRecentSongIds = restoredRecentSongIds,
            replaceExisting = true
        )
        MusicRepository.getArtists()

        // 7. Restore playback state (current song, position, queue) from saved prefs
        PlaybackManager.restorePlaybackStateFromPrefs(context)

        // 8. If online suggestions are enabled, internet is available and the cache is stale, fetch suggestions
        if (isOnlineSuggestionsEnabled(context) && isNetworkAvailable(context)) {
            // A fetch starts only when suggestions are on, the network reports internet and the
            // cache is older than the restored interval. It runs on the shared scope, so this
            // method returns without waiting.
            val refreshInterval = getSuggestionsRefreshIntervalHours(context)
            val hasValidCache = ArtistSuggestionsManager.hasValidCache(context, refreshInterval)
            if (!hasValidCache) {
                scope.launch {
                    ArtistSuggestionsManager.fetchFreshLiveSuggestions(context)
                }
            }
        }
    }

    /**
     * Returns the file [name] inside [baseDir], or null if it would resolve outside of it.
     */
    private fun fileWithinDir(baseDir: File, name: String): File? {
        // Canonical paths resolve .. segments and symlinks before the comparison, so a name like
        // ../x yields null. The separator appended to the base keeps a sibling folder such as
        // local_music2 from passing the prefix test, and the base directory itself also returns
        // null.
        val basePath = baseDir.canonicalPath
        val candidate = File(baseDir, name).canonicalFile
        return if (candidate.path.startsWith(basePath + File.separator)) candidate else null
    }

    /**
     * Disk-level reconstruction helper that extracts metadata (Title, Artist, Album, Duration)
     * and album cover art from a restored audio file.
     */
    fun reconstructSongFromAudioFile(context: Context, audioFile: File): Song? {
        // Any failure, such as an unreadable file in setDataSource, is logged and yields null,
        // which the disk scan treats as a file to skip.
        return try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(audioFile.absolutePath)
            
            // Extract standard metadata like Title, Artist, Album, and Duration!
            val embeddedTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            val embeddedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            val embeddedAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            
            val decodedFName = try {
                Uri.decode(audioFile.nameWithoutExtension)
            } catch (e: Exception) {
                audioFile.nameWithoutExtension
            }
            
            // A name such as track_abc gives id abc. Other names are prefixed with local_ after
            // every character outside letters, digits, underscore and hyphen becomes an
            // underscore, so My Song (Live) gives local_My_Song__Live_.
            val trackId = if (decodedFName.startsWith("track_")) decodedFName.removePrefix("track_") else "local_${decodedFName.replace(Regex("[^a-zA-Z0-9_-]"), "_")}"
            // Embedded tags win. Otherwise a name like Artist X - Tune yields title Tune and
            // artist Artist X, and a name without " - " becomes the title with artist Unknown
            // Artist.
            val title = if (!embeddedTitle.isNullOrBlank()) embeddedTitle else if (decodedFName.contains(" - ")) decodedFName.substringAfter(" - ").trim() else decodedFName
            val artist = if (!embeddedArtist.isNullOrBlank()) embeddedArtist else if (decodedFName.contains(" - ")) decodedFName.substringBefore(" - ").trim() else "Unknown Artist"
            val album = if (!embeddedAlbum.isNullOrBlank()) embeddedAlbum else "My Imports"
            // A missing or non-numeric duration falls back to 180,000 ms.
            val durationMs = durationStr?.toLongOrNull() ?: 180_000L
            
            // The retriever is released once the metadata is read, before any cover work.
            retriever.release()
            
            val albumArtDir = File(context.filesDir, "album_art")
            albumArtDir.mkdirs()
            
            var coverArtUrl = ""
            // An existing non-empty art_<trackId> file of any extension is reused. Otherwise
            // embedded art is written as art_<trackId>.jpg, and if there is none, coverArtUrl
            // stays empty.
            val existingArtFile = albumArtDir.listFiles()?.find { it.nameWithoutExtension == "art_$trackId" }
            if (existingArtFile != null && existingArtFile.length() > 0) {
                coverArtUrl = Uri.fromFile(existingArtFile).toString()
            } else {
                val embeddedBytes = GoogleDriveSyncManager.extractEmbeddedArtworkBytes(audioFile)
                if (embeddedBytes != null && embeddedBytes.isNotEmpty()) {
                    val extractedFile = File(albumArtDir, "art_$trackId.jpg")
                    extractedFile.writeBytes(embeddedBytes)
                    if (extractedFile.exists() && extractedFile.length() > 0) {
                        coverArtUrl = Uri.fromFile(extractedFile).toString()
                    }
                }
            }
            
            val mediaUrl = Uri.fromFile(audioFile).toString()
            
            // The rebuilt song is never marked liked and always gets genre Local Audio, because
            // the file carries no such app data.
            Song(
                id = trackId,
                title = title,
                artist = artist,
                album = album,
                coverArtUrl = coverArtUrl,
                mediaUrl = mediaUrl,
                durationMs = durationMs,
                genre = "Local Audio",
                isLiked = false
            )
        } catch (e: Exception) {
            Log.e("CloudBackupManager", "Failed to reconstruct song from ${audioFile.name}", e)
            null
        }
    }
}
