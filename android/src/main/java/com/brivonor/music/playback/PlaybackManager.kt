/*
 * Runs one ExoPlayer for the whole process, tied to a started and bound MusicService, and
 * publishes what is playing through a PlaybackState StateFlow that other code observes. initialize
 * must be called first: it builds the player, binds the service and restores the last saved
 * session, and until it runs playSong returns early. playSong updates the state at once, then on a
 * main-thread coroutine resolves a stream URL or local file, swaps the resolved copy into the
 * queue and starts playback. Player listener callbacks and a 100 ms progress tracker feed
 * position, duration, listen counts and volume fades back into the state. Skips, queue edits and
 * deletions rewrite the queue, a separate shuffle order and a history list, then refresh the
 * service notification and save the session to SharedPreferences.
 */
package com.brivonor.music.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioDeviceInfo
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brivonor.music.data.manager.OnlineMusicManager
import com.brivonor.music.data.manager.PersistentStorageManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object PlaybackManager {
    /**
     * These keys live in a preferences file of their own that holds only the resumable session;
     * initialize reads the crossfade switch from a different file, "brivonor_prefs".
     */
    private const val PREFS_NAME = "brivonor_playback_prefs"
    private const val KEY_LAST_SONG_ID = "key_last_song_id"
    private const val KEY_LAST_POSITION_MS = "key_last_position_ms"
    private const val KEY_LAST_QUEUE_IDS = "key_last_queue_ids"
    private const val KEY_LAST_SOURCE_TITLE = "key_last_source_title"
    private const val KEY_LAST_SOURCE_TYPE = "key_last_source_type"

    /**
     * Id of the song whose listen the progress tracker has already counted; playSong resets it to
     * null, so playing the same song again counts a second listen once it passes 5 seconds.
     */
    internal var recorded5SecSongId: String? = null

    /**
     * Empties the set published by removedPreviewSongIds; in this object only onSongDeleted adds
     * ids to it.
     */
    fun clearRemovedPreviewSongs() {
        _removedPreviewSongIdsState.value = emptySet()
    }

    /**
     * Every coroutine launched here, including playSong's load job, the progress tracker and the
     * deletion fade, runs on the main dispatcher, so the player calls inside them happen on the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    private var isBound = false
    /**
     * Set and cleared by serviceConnection; while it is null, syncServiceNotification skips the
     * service update.
     */
    private var musicService: MusicService? = null
    /**
     * Created once by initialize; a non-null value is also what makes later initialize calls
     * return straight away.
     */
    internal var exoPlayer: ExoPlayer? = null
    private var progressJob: Job? = null
    /**
     * The load started by the latest playSong; the next playSong cancels it, so a slow stream
     * lookup for an earlier song cannot start that song over the newer one.
     */
    private var playJob: Job? = null

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * On the main looper the block runs inline; from any other thread it is posted, so the caller
     * returns before the block has run.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (isMainThread()) block()
        else scope.launch(Dispatchers.Main.immediate) { block() }
    }

    /**
     * Play order used while shuffle is on; its first entry is the song that was current when it
     * was built, and the skip methods walk it by song id rather than by queueIndex.
     */
    private var shuffledQueue: List<Song> = emptyList()
    private val shuffleHistory = mutableSetOf<String>()
    /**
     * Songs in the order they were started, with back-to-back plays of one id kept as a single
     * entry; the deletion paths prune it.
     */
    private val playbackHistory = mutableListOf<Song>()

    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Grows by each id passed to onSongDeleted until clearRemovedPreviewSongs empties it.
     */
    private val _removedPreviewSongIdsState = MutableStateFlow<Set<String>>(emptySet())
    val removedPreviewSongIds: StateFlow<Set<String>> = _removedPreviewSongIdsState.asStateFlow()

    val player: ExoPlayer?
        get() = exoPlayer

    /**
     * The routing change runs on the main thread; null clears the preferred device, and only the
     * log line uses the fallback label.
     */
    fun setPreferredAudioDevice(deviceInfo: AudioDeviceInfo?) {
        runOnMainThread {
            exoPlayer?.setPreferredAudioDevice(deviceInfo)
            val deviceName = deviceInfo?.productName ?: "Default System Routing"
            Log.d("PlaybackManager", "Set preferred audio device: $deviceName")
        }
    }


    /**
     * Set-up runs in this order: context kept, equalizer set up, crossfade flag read, service
     * started and bound, player built with its listener, equalizer attached, saved session
     * restored. The restore comes last because it loads a media item into exoPlayer, which must
     * already be assigned.
     */
    fun initialize(context: Context) {
        if (exoPlayer != null) return
        appContext = context.applicationContext

        EqualizerManager.init(context.applicationContext)

        val prefs = context.applicationContext.getSharedPreferences("brivonor_prefs", Context.MODE_PRIVATE)
        isCrossfadeEnabled = prefs.getBoolean("key_crossfade", false)

        // Start and bind MusicService
        val intent = Intent(context.applicationContext, MusicService::class.java)
        // The service is both started and bound, so dropping the binding alone does not end it;
        // the binder itself arrives later through serviceConnection.
        ContextCompat.startForegroundService(context.applicationContext, intent)
        context.applicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // HTTP source for online songs: redirects that switch between http and https are followed,
        // and connecting and reading each give up after 15 seconds.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)

        // DefaultDataSource opens local URIs such as file paths itself and hands http(s) URIs to
        // the factory above, so one player serves both downloaded files and streams.
        val dataSourceFactory = DefaultDataSource.Factory(context.applicationContext, httpDataSourceFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Passing true with the audio attributes lets ExoPlayer handle audio focus, and the noisy
        // flag makes it pause when audio output becomes noisy, such as headphones being unplugged.
        val player = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        exoPlayer = player
        player.apply {
                addListener(object : Player.Listener {
                    // Playing starts the 100 ms tracker; any stop or pause cancels it and saves
                    // the session, so the resume position reflects the moment playback stopped.
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        _playbackState.update { it.copy(isPlaying = isPlaying) }
                        syncServiceNotification()
                        if (isPlaying) {
                            startProgressTracker()
                        } else {
                            stopProgressTracker()
                            appContext?.let { savePlaybackStateToPrefs(it) }
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            // The duration is only known once the player is ready; an unknown
                            // length is negative, so coerceAtLeast stores 0 instead.
                            Player.STATE_READY -> {
                                _playbackState.update { it.copy(durationMs = duration.coerceAtLeast(0L)) }
                                syncServiceNotification()
                            }
                            // The end of a track goes through skipToNext, which follows shuffle
                            // and repeat and pauses after the last item when repeat is off.
                            Player.STATE_ENDED -> {
                                skipToNext()
                            }
                            else -> {}
                        }
                    }

                    // Each new session id is passed to the equalizer so its effects stay bound to
                    // the current audio output.
                    override fun onAudioSessionIdChanged(audioSessionId: Int) {
                        EqualizerManager.attachToAudioSession(audioSessionId)
                    }

                    // An error only clears isPlaying in the state; the player is left as it is,
                    // and a later playPause in the idle state reloads the song through playSong.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("PlaybackManager", "ExoPlayer playback error: ${error.errorCodeName} | ${error.message}", error)
                        _playbackState.update { it.copy(isPlaying = false) }
                    }
                })
            }

        // Covers a session id the player already had before the listener could report a change to
        // it.
        if (player.audioSessionId > 0) {
            EqualizerManager.attachToAudioSession(player.audioSessionId)
        }

        // Restore any previously saved playback session state
        restorePlaybackStateFromPrefs(context.applicationContext)
    }

    /**
     * True while onSongDeleted's fade coroutine runs; it blocks a second fade from starting and
     * stops the progress tracker from resetting the volume mid-fade.
     */
    private var isFadingOutDelete = false

    /**
     * Saves nothing when there is no current song. The live player position is read only on the
     * main thread; other threads get the last position the tracker stored. The queue is stored as
     * comma-joined ids, so a queue of a, b, c is written as "a,b,c"; the source title falls back
     * to the album and the type to "PLAYLIST".
     */
    fun savePlaybackStateToPrefs(context: Context) {
        val state = _playbackState.value
        val song = state.currentSong ?: return
        val pos = if (isMainThread()) {
            exoPlayer?.currentPosition ?: state.currentPositionMs
        } else {
            state.currentPositionMs
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_LAST_SONG_ID, song.id)
            .putLong(KEY_LAST_POSITION_MS, pos)
            .putString(KEY_LAST_QUEUE_IDS, state.queue.joinToString(",") { it.id })
            .putString(KEY_LAST_SOURCE_TITLE, state.currentSourceTitle ?: song.album)
            .putString(KEY_LAST_SOURCE_TYPE, state.currentSourceType ?: "PLAYLIST")
            .apply()
    }

    /**
     * An http or https string is parsed as-is, with no check that it can be reached; any other
     * value must resolve to an existing, non-empty local file. Blank input, or a path with no such
     * file, gives null, which callers treat as unplayable.
     */
    internal fun resolvePlayableUri(context: Context?, song: Song, resolvedUrlString: String = song.mediaUrl): Uri? {
        if (resolvedUrlString.isBlank()) return null
        if (resolvedUrlString.startsWith("http://", ignoreCase = true) || resolvedUrlString.startsWith("https://", ignoreCase = true)) {
            return Uri.parse(resolvedUrlString)
        }
        val file = PersistentStorageManager.resolveLocalFile(context, resolvedUrlString)
        return if (file != null && file.exists() && file.length() > 0L) Uri.fromFile(file) else null
    }

    /**
     * Follows the same rules as resolvePlayableUri and also accepts android.resource URIs; blank,
     * "local_folder" and "ACRONYM_NONE" return null, so no artwork is set.
     */
    internal fun resolveArtworkUri(context: Context?, coverArtUrl: String): Uri? {
        if (coverArtUrl.isBlank() || coverArtUrl == "local_folder" || coverArtUrl == "ACRONYM_NONE") return null
        if (coverArtUrl.startsWith("http://", ignoreCase = true) || coverArtUrl.startsWith("https://", ignoreCase = true) || coverArtUrl.startsWith("android.resource://", ignoreCase = true)) {
            return Uri.parse(coverArtUrl)
        }
        val file = PersistentStorageManager.resolveLocalFile(context, coverArtUrl)
        return if (file != null && file.exists() && file.length() > 0L) Uri.fromFile(file) else null
    }

    /**
     * Rebuilds the last session as a prepared but paused player. It returns quietly when no id was
     * saved, the repository no longer knows the song, or its media cannot be resolved; in that
     * case nothing in the state changes.
     */
    fun restorePlaybackStateFromPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val songId = prefs.getString(KEY_LAST_SONG_ID, null) ?: return
        val pos = prefs.getLong(KEY_LAST_POSITION_MS, 0L)
        val queueIdsStr = prefs.getString(KEY_LAST_QUEUE_IDS, null)
        val sourceTitle = prefs.getString(KEY_LAST_SOURCE_TITLE, "Your Library")
        val sourceType = prefs.getString(KEY_LAST_SOURCE_TYPE, "PLAYLIST")

        val song = MusicRepository.getSongById(songId) ?: return
        val resolvedUri = resolvePlayableUri(context, song) ?: return
        val resolvedSong = song.copy(mediaUrl = resolvedUri.toString())

        // Blank pieces are dropped, so a stored "a,,c" yields the ids a and c; when no queue was
        // saved, the queue is just the current song's id.
        val queueIds = queueIdsStr?.split(",")?.filter { it.isNotBlank() } ?: listOf(songId)
        // Ids the repository no longer has are skipped, and if none remain the queue holds only
        // the restored song. These queue entries are plain repository copies; only the current
        // song carries the resolved media URI.
        val queue = queueIds.mapNotNull { MusicRepository.getSongById(it) }.ifEmpty { listOf(resolvedSong) }
        // A current song missing from the queue gives -1, which becomes 0, so the first entry is
        // treated as current.
        val queueIndex = queue.indexOfFirst { it.id == resolvedSong.id }.coerceAtLeast(0)

        _playbackState.update {
            it.copy(
                currentSong = resolvedSong,
                currentSourceTitle = sourceTitle,
                currentSourceType = sourceType,
                currentPositionMs = pos,
                durationMs = resolvedSong.durationMs,
                queue = queue,
                queueIndex = queueIndex
            )
        }

        // Loading is posted to the main thread because the player is driven from there; the state
        // above is already updated, so the UI shows the song even if this block runs later.
        runOnMainThread {
            exoPlayer?.let { player ->
                val metadataBuilder = MediaMetadata.Builder()
                    .setTitle(resolvedSong.title)
                    .setDisplayTitle(resolvedSong.title)
                    .setArtist(resolvedSong.artist)
                    .setAlbumTitle(resolvedSong.album)
                    .setIsPlayable(true)
                val artworkUri = resolveArtworkUri(context, resolvedSong.coverArtUrl)
                if (artworkUri != null) {
                    metadataBuilder.setArtworkUri(artworkUri)
                }
                val mediaItem = MediaItem.Builder()
                    .setMediaId(resolvedSong.id)
                    .setUri(resolvedUri)
                    .setMediaMetadata(metadataBuilder.build())
                    .build()

                // Passing pos as the start position, then prepare without play, leaves the player
                // paused exactly at the saved point.
                player.setMediaItem(mediaItem, pos)
                player.prepare()
            }
        }
    }

    /**
     * Does its work in two phases. The state is updated at once, with position 0 and the given
     * queue. Then a main-thread coroutine resolves the media, which may suspend on a network
     * lookup, and loads and starts the player. Source title, type and playlist id left null keep
     * the values already in the state.
     */
    fun playSong(song: Song, queue: List<Song> = listOf(song), sourceTitle: String? = null, sourceType: String? = null, playlistId: String? = null) {
        // Before initialize there is no player, and the call does nothing.
        val player = exoPlayer ?: return
        // Clearing this lets the 5-second listen be counted again, even when the same song is
        // replayed.
        recorded5SecSongId = null
        playJob?.cancel()

        // Prefer the repository copy so that local metadata edits are used
        val freshSong = MusicRepository.getSongById(song.id) ?: song

        // A song not found in the queue gives -1, which becomes 0, so queueIndex then points at
        // the first entry.
        val queueIndex = queue.indexOfFirst { it.id == freshSong.id }.coerceAtLeast(0)
        shuffleHistory.add(freshSong.id)
        // Prevents back-to-back duplicates: starting song A twice in a row leaves one A at the end
        // of the history.
        if (playbackHistory.lastOrNull()?.id != freshSong.id) {
            playbackHistory.add(freshSong)
        }

        val activeSourceTitle = sourceTitle ?: _playbackState.value.currentSourceTitle ?: freshSong.album
        val activeSourceType = sourceType ?: _playbackState.value.currentSourceType ?: "PLAYLIST"
        val activePlaylistId = playlistId ?: _playbackState.value.currentPlaylistId

        // The shuffle order is rebuilt only when the queue differs from the current one or the
        // song is missing from the existing order; otherwise it is kept, so skipping does not
        // reshuffle. For example, a queue of a, b, c, d started on c becomes c followed by a, b, d
        // in random order. With shuffle on and an empty queue, the order is left untouched.
        if (_playbackState.value.isShuffleOn && queue.isNotEmpty()) {
            val isSameQueue = shuffledQueue.isNotEmpty() && _playbackState.value.queue == queue
            val isSongInShuffled = shuffledQueue.any { it.id == freshSong.id }
            if (!isSameQueue || !isSongInShuffled) {
                shuffledQueue = listOf(freshSong) + queue.filter { it.id != freshSong.id }.shuffled()
            }
        } else if (!_playbackState.value.isShuffleOn) {
            shuffledQueue = emptyList()
        }

        _playbackState.update {
            it.copy(
                currentSong = freshSong,
                currentSourceTitle = activeSourceTitle,
                currentSourceType = activeSourceType,
                currentPlaylistId = activePlaylistId,
                currentPositionMs = 0L,
                durationMs = freshSong.durationMs,
                queue = queue,
                queueIndex = queueIndex
            )
        }

        playJob = scope.launch {

            // A song counts as online by its id prefix or by an http(s) media URL.
            val isOnline = freshSong.id.startsWith("online_rss_") || 
                           freshSong.id.startsWith("online_") || 
                           freshSong.mediaUrl.startsWith("http://", true) || 
                           freshSong.mediaUrl.startsWith("https://", true)
            // Songs with an "online_rss_" id, and online songs whose URL is blank or not http, get
            // their stream from OnlineMusicManager; this call may suspend. Other online songs use
            // their http URL directly.
            val resolvedMediaUrl = if (isOnline && (freshSong.id.startsWith("online_rss_") || freshSong.mediaUrl.isBlank() || !freshSong.mediaUrl.startsWith("http"))) {
                OnlineMusicManager.resolveStreamUrlForSong(freshSong)
            } else freshSong.mediaUrl

            // Checked after the possible suspension: if a newer playSong cancelled this job
            // meanwhile, nothing is loaded.
            if (!isActive) return@launch

            val resolvedUri = resolvePlayableUri(appContext, freshSong, resolvedMediaUrl)
            // On failure a short toast is shown, with wording that depends on whether the song was
            // online, the player is stopped and isPlaying is cleared; currentSong stays set to the
            // song that failed.
            if (resolvedUri == null) {
                Log.w("PlaybackManager", "Audio file not found or stream unavailable for '${freshSong.title}' ($resolvedMediaUrl)")
                appContext?.let { context ->
                    val errorMessage = if (isOnline) {
                        "Unable to stream '${freshSong.title}'"
                    } else {
                        "Audio file for '${freshSong.title}' is not downloaded on this device yet. Please run Synchronise on your primary device and Restore."
                    }
                    Toast.makeText(
                        context,
                        errorMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                player.stop()
                _playbackState.update { it.copy(isPlaying = false) }
                return@launch
            }

            val resolvedUriString = resolvedUri.toString()
            // A streamed song with no known length, or any streamed "online_rss_" song, starts
            // with a 30000 ms duration. The READY callback and the tracker then replace it with
            // the player's real duration.
            val initialDuration = if (resolvedUriString.startsWith("http") && (freshSong.durationMs <= 0L || freshSong.id.startsWith("online_rss_"))) 30000L else freshSong.durationMs

            // Prefer a restored copy of the cover art file when one exists
            val resolvedCoverArt = appContext?.let { 
                // A non-null result from resolveRestoredFileUri is used in place of the stored
                // cover URL.
                PersistentStorageManager.resolveRestoredFileUri(it, freshSong.coverArtUrl) 
            } ?: freshSong.coverArtUrl

            val playableSong = freshSong.copy(
                coverArtUrl = resolvedCoverArt,
                mediaUrl = resolvedUriString,
                durationMs = initialDuration
            )

            // Update active song and queue copies to reflect the resolved stream URL
            val updatedQueue = _playbackState.value.queue.map { if (it.id == playableSong.id) playableSong else it }
            // Replacing entries by id in both the queue and the shuffle order keeps id lookups in
            // the skip methods matching, and gives them the copy with the resolved URL.
            shuffledQueue = shuffledQueue.map { if (it.id == playableSong.id) playableSong else it }

            _playbackState.update {
                it.copy(
                    currentSong = playableSong,
                    durationMs = initialDuration,
                    queue = updatedQueue
                )
            }

            // Build the media item with the song's metadata
            val metadataBuilder = MediaMetadata.Builder()
                .setTitle(playableSong.title)
                .setDisplayTitle(playableSong.title)
                .setArtist(playableSong.artist)
                .setAlbumTitle(playableSong.album)
                .setIsPlayable(true)
            val artworkUri = resolveArtworkUri(appContext, playableSong.coverArtUrl)
            if (artworkUri != null) {
                metadataBuilder.setArtworkUri(artworkUri)
            }
            val mediaItem = MediaItem.Builder()
                .setMediaId(playableSong.id)
                .setUri(resolvedUri)
                .setMediaMetadata(metadataBuilder.build())
                .build()

            // Replaces whatever was loaded before; volume goes back to full because a fade may
            // have left it lowered, and the speed stored in the state is applied to the new item.
            player.setMediaItem(mediaItem)
            player.volume = 1.0f
            player.playbackParameters = PlaybackParameters(_playbackState.value.playbackSpeed)
            player.prepare()
            player.play()
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    /**
     * When not playing there are three cases: an ended track restarts from 0; an idle player,
     * which is what stop or an error leaves behind, reloads the current song through playSong with
     * the current queue; any other state simply resumes.
     */
    fun playPause() {
        runOnMainThread {
            val player = exoPlayer ?: return@runOnMainThread
            if (player.isPlaying) {
                player.pause()
            } else {
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekTo(0)
                    player.play()
                } else if (player.playbackState == Player.STATE_IDLE) {
                    _playbackState.value.currentSong?.let { song ->
                        playSong(song, _playbackState.value.queue)
                    }
                } else {
                    player.play()
                }
            }
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    /**
     * The state position is set at once, so the UI does not wait for the next tracker tick or for
     * a paused player to report it.
     */
    fun seekTo(positionMs: Long) {
        runOnMainThread {
            exoPlayer?.seekTo(positionMs)
            _playbackState.update { it.copy(currentPositionMs = positionMs) }
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    /**
     * Uses the shuffle order when shuffle is on and the order exists, otherwise the queue, and
     * finds the current song by id; if it is absent, index 0 is assumed, so the second entry
     * plays. At the end, repeat wraps to the first entry and otherwise playback pauses: with 3
     * songs and the current one at index 2, repeat off, the player pauses. playSong gets the
     * unshuffled queue, which keeps the existing shuffle order.
     */
    fun skipToNext() {
        val state = _playbackState.value
        if (state.queue.isEmpty()) return

        val activeQueue = if (state.isShuffleOn && shuffledQueue.isNotEmpty()) shuffledQueue else state.queue
        val currentIndex = activeQueue.indexOfFirst { it.id == state.currentSong?.id }.takeIf { it != -1 } ?: 0

        val nextIndex = currentIndex + 1

        if (nextIndex < activeQueue.size) {
            val nextSong = activeQueue[nextIndex]
            playSong(nextSong, state.queue)
        } else {
            if (state.isRepeatOn) {
                val nextSong = activeQueue[0]
                playSong(nextSong, state.queue)
            } else {
                runOnMainThread {
                    exoPlayer?.pause()
                    syncServiceNotification()
                }
            }
        }
    }

    /**
     * Past 3 seconds into the song this restarts it instead of going back: at 4000 ms it seeks to
     * 0, at 2500 ms on queue index 1 it plays index 0. Under shuffle it steps back through the
     * shuffle order and restarts at its first entry. Otherwise, at the head of the queue, repeat
     * wraps to the last song and no repeat restarts the current one.
     */
    fun skipToPrevious() {
        val state = _playbackState.value
        if (state.queue.isEmpty()) return

        val currentPosition = if (isMainThread()) exoPlayer?.currentPosition ?: state.currentPositionMs else state.currentPositionMs
        if (currentPosition > 3000) {
            seekTo(0L)
            return
        }

        if (state.isShuffleOn && shuffledQueue.isNotEmpty()) {
            val currentShuffledIndex = shuffledQueue.indexOfFirst { it.id == state.currentSong?.id }.takeIf { it != -1 } ?: 0
            if (currentShuffledIndex <= 0) {
                seekTo(0L)
            } else {
                val prevSong = shuffledQueue[currentShuffledIndex - 1]
                playSong(prevSong, state.queue)
            }
            return
        }

        val currentIndex = state.queue.indexOfFirst { it.id == state.currentSong?.id }.takeIf { it != -1 } ?: 0

        if (currentIndex > 0) {
            val prevSong = state.queue[currentIndex - 1]
            playSong(prevSong, state.queue)
        } else if (state.isRepeatOn) {
            val prevSong = state.queue.last()
            playSong(prevSong, state.queue)
        } else {
            seekTo(0L)
        }
    }

    /**
     * The speed is also kept in the state, so playSong reapplies it to every new item; with no
     * player, neither is changed.
     */
    fun setPlaybackSpeed(speed: Float) {
        runOnMainThread {
            val player = exoPlayer ?: return@runOnMainThread
            player.playbackParameters = PlaybackParameters(speed)
            _playbackState.update { it.copy(playbackSpeed = speed) }
        }
    }

    /**
     * Turning shuffle on builds a fresh order with the current song first; turning it off, or
     * having an empty queue, clears the order. It is done inside update so the order is set
     * together with the flag it belongs to.
     */
    fun toggleShuffle() {
        _playbackState.update {
            val newShuffleState = !it.isShuffleOn
            if (newShuffleState && it.queue.isNotEmpty()) {
                val currentSong = it.currentSong
                val shuffled = it.queue.filter { s -> s.id != currentSong?.id }.shuffled()
                shuffledQueue = if (currentSong != null) listOf(currentSong) + shuffled else shuffled
            } else {
                shuffledQueue = emptyList()
            }
            it.copy(isShuffleOn = newShuffleState)
        }
    }

    // Puts the song right after the current one, in the shuffled order too, so it plays next; a
    // copy already in the queue is moved rather than repeated.
    fun addPriorityToQueue(song: Song) {
        val currentId = _playbackState.value.currentSong?.id
        // Example: a queue of a, b, c, d with b current and d added gives rest a, b, c and at 2,
        // so the result is a, b, d, c. With no current song the index is -1, at becomes 0, and the
        // song goes to the front.
        val insertAfterCurrent = { queue: List<Song> ->
            val rest = queue.filter { it.id != song.id }
            val at = rest.indexOfFirst { it.id == currentId } + 1
            rest.take(at) + song + rest.drop(at)
        }
        if (shuffledQueue.isNotEmpty()) shuffledQueue = insertAfterCurrent(shuffledQueue)
        _playbackState.update { state ->
            val queue = insertAfterCurrent(state.queue)
            // queueIndex is worked out again from the current id because the insert can shift
            // where the current song sits.
            state.copy(queue = queue, queueIndex = queue.indexOfFirst { it.id == currentId })
        }
    }

    /**
     * Repeat is read only by skipToNext and skipToPrevious, at the ends of the queue or shuffle
     * order.
     */
    fun toggleRepeat() {
        _playbackState.update { it.copy(isRepeatOn = !it.isRepeatOn) }
    }

    /**
     * The like is toggled in the repository, and the repository's copy of the song is then
     * published as the current song.
     */
    fun toggleLikeCurrentSong() {
        val memSong = _playbackState.value.currentSong ?: return

        MusicRepository.toggleLikeSong(memSong.id)
        val updated = MusicRepository.getSongById(memSong.id)
        _playbackState.update { it.copy(currentSong = updated) }
        syncServiceNotification()
        appContext?.let { savePlaybackStateToPrefs(it) }
    }

    /**
     * Only the current song's artist is replaced; the copy of that song in the queue keeps its old
     * artist.
     */
    fun updateCurrentSongIfPlaying(songId: String, newArtist: String) {
        val current = _playbackState.value.currentSong
        if (current != null && current.id == songId) {
            val updatedSong = current.copy(artist = newArtist)
            _playbackState.update { it.copy(currentSong = updatedSong) }
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    fun refreshCurrentSongFromRepository() {
        // Reload the current song and queue from the repository; online songs are left as they are
        val currentSong = _playbackState.value.currentSong ?: return
        
        // Same online test as the progress tracker uses: an "online_" id, or an http URL for a
        // song the repository does not know.
        val isOnline = currentSong.id.startsWith("online_") || (currentSong.mediaUrl.startsWith("http") && MusicRepository.getSongById(currentSong.id) == null)
        if (isOnline) return

        val updatedSong = MusicRepository.getSongById(currentSong.id)
        if (updatedSong != null) {
            // Each queue entry is replaced by the repository's copy when one exists; the rest stay
            // as they were.
            val updatedQueue = _playbackState.value.queue.map { MusicRepository.getSongById(it.id) ?: it }
            _playbackState.update {
                it.copy(
                    currentSong = updatedSong,
                    queue = updatedQueue
                )
            }
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        } else {
            // Fall back to searching the repository's song list
            val memoryOnlineSong = MusicRepository.songs.value.find { it.id == currentSong.id }
            if (memoryOnlineSong != null) {
                _playbackState.update { it.copy(currentSong = memoryOnlineSong) }
                syncServiceNotification()
                appContext?.let { savePlaybackStateToPrefs(it) }
            }
        }
    }

    /**
     * Empties the current song and queue, but keeps the shuffle and repeat flags, speed, source
     * fields and shuffle order. The save call then writes nothing, because there is no current
     * song, so the stored session is left as it was.
     */
    fun clearPlaybackState() {
        runOnMainThread {
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
            _playbackState.update {
                it.copy(
                    currentSong = null,
                    isPlaying = false,
                    currentPositionMs = 0L,
                    durationMs = 0L,
                    queue = emptyList(),
                    queueIndex = 0
                )
            }
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    /**
     * Records the id, then removes it from the queue, shuffle order and history. If it is the
     * current song, one fade-out runs at a time. After it, the first remaining queue entry plays,
     * not the one that followed the deleted song; if the queue is now empty, everything is
     * cleared. Deleting any other song only refreshes the notification and saves.
     */
    fun onSongDeleted(songId: String) {
        _removedPreviewSongIdsState.update { current -> current + songId }
        val state = _playbackState.value
        val currentSong = state.currentSong
        val activeQueue = state.queue.filter { it.id != songId }
        shuffledQueue = shuffledQueue.filter { it.id != songId }
        playbackHistory.removeAll { it.id == songId }

        _playbackState.update { it.copy(queue = activeQueue) }

        if (currentSong?.id == songId) {
            if (isFadingOutDelete) return
            isFadingOutDelete = true

            scope.launch {
                try {
                    // Fade out the volume before switching songs
                    val player = exoPlayer
                    if (player != null && player.isPlaying) {
                        // There are 24 steps over 1200 ms, so 50 ms apart; the loop makes 25
                        // volume writes, from i = 24 down to 0. The curve is squared: at i = 12
                        // the fraction is 0.5, so the volume is 25% of the start. The start is
                        // floored at 0.1 so the fade is never a flat line at zero.
                        val durationFade = 1200L
                        val steps = 24
                        val stepDelay = durationFade / steps
                        val startVolume = player.volume.coerceAtLeast(0.1f)

                        for (i in steps downTo 0) {
                            val fraction = i.toFloat() / steps.toFloat()
                            player.volume = (startVolume * fraction * fraction).coerceIn(0f, 1f) // Quadratic fading curve
                            delay(stepDelay)
                        }
                        // The player is paused at silence, then set back to full volume so it is
                        // not left muted.
                        player.pause()
                        player.volume = 1.0f
                    }

                    // Continue with the remaining queue
                    if (activeQueue.isNotEmpty()) {
                        val nextSong = activeQueue.first()
                        playSong(nextSong, activeQueue)
                    } else {
                        clearPlaybackState()
                    }
                } catch (e: Exception) {
                    // Any exception during the fade or the restart clears the whole session; the
                    // finally block releases the guard on every path, cancellation included.
                    clearPlaybackState()
                } finally {
                    isFadingOutDelete = false
                }
            }
        } else {
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    /**
     * Songs with "online_" ids are always kept; every other id must still be in the repository's
     * song list. A deleted current song goes through onSongDeleted for the fade and advance.
     * Otherwise the queue is published only when something was actually removed.
     */
    fun filterDeletedSongsFromQueue() {
        val validSongIds = MusicRepository.songs.value.map { it.id }.toSet()
        val currentQueue = _playbackState.value.queue
        val updatedQueue = currentQueue.filter { it.id.startsWith("online_") || validSongIds.contains(it.id) }
        shuffledQueue = shuffledQueue.filter { it.id.startsWith("online_") || validSongIds.contains(it.id) }
        playbackHistory.removeAll { !it.id.startsWith("online_") && !validSongIds.contains(it.id) }

        val currentSong = _playbackState.value.currentSong
        if (currentSong != null && !currentSong.id.startsWith("online_") && !validSongIds.contains(currentSong.id)) {
            // Fade out and continue with the next song in the queue
            _playbackState.update { it.copy(queue = updatedQueue) }
            // The filtered queue is written first, and onSongDeleted then filters out the current
            // id and starts the first remaining entry.
            onSongDeleted(currentSong.id)
        } else if (updatedQueue.size != currentQueue.size) {
            _playbackState.update { it.copy(queue = updatedQueue) }
            syncServiceNotification()
            appContext?.let { savePlaybackStateToPrefs(it) }
        }
    }

    fun removeSongFromQueueIfSourceMatches(sourceId: String, songId: String) {
        val currentState = _playbackState.value
        // The song counts as coming from this source when the source title equals sourceId,
        // ignoring case, or when the song is anywhere in the queue.
        val isSameSource = currentState.currentSourceTitle.equals(sourceId, ignoreCase = true) || 
                          currentState.queue.any { it.id == songId }
        if (isSameSource) {
            onSongDeleted(songId)
        }
    }

    /**
     * Sends the current song and the play flag to the service, with position and duration read
     * from the player rather than the state flow, and clamped at 0 for unknown values. It does
     * nothing before initialize or before the service is bound.
     */
    private fun syncServiceNotification() {
        runOnMainThread {
            val player = exoPlayer ?: return@runOnMainThread
            val state = _playbackState.value
            musicService?.updatePlaybackState(
                song = state.currentSong,
                isPlaying = player.isPlaying,
                positionMs = player.currentPosition.coerceAtLeast(0L),
                durationMs = player.duration.coerceAtLeast(0L)
            )
        }
    }

    /**
     * While playing, this loops about every 100 ms. Each pass publishes position and duration,
     * saves every 20 passes, counts a listen once past 5 seconds, and sets the volume for fades.
     * Any earlier tracker is stopped first, so only one runs.
     */
    private fun startProgressTracker() {
        stopProgressTracker()
        var lastSaveMs = 0L
        progressJob = scope.launch {
            while (isActive) {
                val player = exoPlayer
                if (player != null) {
                    val pos = player.currentPosition.coerceAtLeast(0L)
                    val dur = player.duration.coerceAtLeast(0L)
                    _playbackState.update { it.copy(currentPositionMs = pos, durationMs = dur) }

                    // Save playback state every 20 ticks (about 2 seconds)
                    lastSaveMs += 100L
                    // The counter adds 100 per pass rather than measuring elapsed time, so a save
                    // happens every 20 passes.
                    if (lastSaveMs >= 2000L) {
                        lastSaveMs = 0L
                        appContext?.let { savePlaybackStateToPrefs(it) }
                    }

                    // Record a listen once the song has played for 5 seconds
                    val currentSongVal = _playbackState.value.currentSong
                    // Counted once per song per playSong, once the position reaches 5000 ms. The
                    // playlist is taken from currentPlaylistId, or else the source title, and
                    // matched by id and then by title ignoring case; a source titled "Road Trip"
                    // would credit a playlist titled "road trip".
                    if (currentSongVal != null && pos >= 5000L && currentSongVal.id != recorded5SecSongId) {
                        recorded5SecSongId = currentSongVal.id
                        MusicRepository.recordSongListened(currentSongVal.id)
                        val activePlId = _playbackState.value.currentPlaylistId ?: _playbackState.value.currentSourceTitle
                        if (!activePlId.isNullOrBlank()) {
                            val pl = MusicRepository.getPlaylistById(activePlId) 
                                ?: MusicRepository.getAllPlaylists().find { 
                                    it.id == activePlId || it.title.equals(activePlId, ignoreCase = true) 
                                }
                            if (pl != null) {
                                MusicRepository.recordPlaylistPlayed(pl.id)
                            }
                        }
                    }

                    // Uses the same online test as refreshCurrentSongFromRepository.
                    val isOnlineRss = currentSongVal != null && (currentSongVal.id.startsWith("online_") || (currentSongVal.mediaUrl.startsWith("http") && MusicRepository.getSongById(currentSongVal.id) == null))
                    
                    // Skipped during a deletion fade so this loop does not undo the volume that
                    // fade is setting.
                    if (!isFadingOutDelete) {
                        // Online songs longer than 3 seconds fade in over the first 1.5 seconds
                        // and out over the last 3.5, both squared: at 750 ms the volume is 0.5 ×
                        // 0.5 = 0.25. The fade-out test runs first, so on a 4000 ms track at 1000
                        // ms, with 3000 ms left, the fade-out applies.
                        if (isOnlineRss && dur > 3000) {
                            val fadeInDur = 1500L
                            val fadeOutDur = 3500L
                            val timeToEnd = dur - pos
                            
                            if (timeToEnd <= fadeOutDur) {
                                // Quadratic fade-out at the end of the online song
                                val fraction = (timeToEnd.toFloat() / fadeOutDur.toFloat()).coerceIn(0f, 1f)
                                player.volume = (fraction * fraction)
                            } else if (pos <= fadeInDur) {
                                // Quadratic fade-in at the start of the online song
                                val fraction = (pos.toFloat() / fadeInDur.toFloat()).coerceIn(0f, 1f)
                                player.volume = (fraction * fraction)
                            } else {
                                // Full volume in the middle
                                player.volume = 1.0f
                            }
                        } else if (isCrossfadeEnabled && dur > 6000) {
                            val fadeDuration = 4000L
                            val timeToEnd = dur - pos
                            
                            if (timeToEnd <= fadeDuration) {
                                // Quadratic fade-out at the end of the song
                                val fraction = (timeToEnd.toFloat() / fadeDuration.toFloat()).coerceIn(0f, 1f)
                                player.volume = (fraction * fraction)

                                // Advance to the next song right before the current one ends
                                if (timeToEnd <= 250L && player.isPlaying) {
                                    skipToNext()
                                }
                            } else if (pos <= fadeDuration) {
                                // Quadratic fade-in at the start of the song
                                val fraction = (pos.toFloat() / fadeDuration.toFloat()).coerceIn(0f, 1f)
                                player.volume = (fraction * fraction)
                            } else {
                                // Full volume in the middle
                                player.volume = 1.0f
                            }
                        } else {
                            // All other songs play at full volume, which also clears any fade
                            // level left from the previous song.
                            player.volume = 1.0f
                        }
                    }
                }
                delay(100L)
            }
        }
    }


    /**
     * initialize sets this from the "key_crossfade" preference; the tracker reads it on every
     * pass, so changes made at runtime apply straight away.
     */
    var isCrossfadeEnabled = false

    private fun stopProgressTracker() {
        // Cancelling a null job does nothing, so this can be called whether or not a tracker is
        // running.
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * The application context, set by initialize; while it is null, the toasts, saves and artwork
     * lookups guarded by ?.let are skipped.
     */
    internal var appContext: Context? = null

    /**
     * Only a MusicService.MusicBinder is accepted. On connect the notification is brought up to
     * date at once, since changes made before the bind were not sent to the service; on disconnect
     * the reference is dropped, so later syncs skip it.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service is MusicService.MusicBinder) {
                musicService = service.getService()
                isBound = true
                syncServiceNotification()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
            isBound = false
        }
    }
}
