package com.brivonor.music.shared.playback

import com.brivonor.music.shared.data.manager.OnlineMusicManager
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object PlaybackManager {

    // A dedicated scope to handle background tasks (like fetching)
    // without being tied to a specific UI's lifecycle.
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var playJob: Job? = null
    
    // IDs and songs played so far
    private val shuffleHistory = mutableSetOf<String>()
    private val playbackHistory = mutableListOf<Song>()
    private var shuffledQueue: List<Song> = emptyList()

    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState = _playbackState.asStateFlow()

    // IDs of songs removed through onSongDeleted
    private val _removedPreviewSongIdsState = MutableStateFlow<Set<String>>(emptySet())
    val removedPreviewSongIds = _removedPreviewSongIdsState.asStateFlow()

    fun clearRemovedPreviewSongs() {
        _removedPreviewSongIdsState.value = emptySet()
    }

    // --- Core Playback Control Functions ---

    fun playSong(
        song: Song, 
        queue: List<Song> = listOf(song), 
        sourceTitle: String? = null,
        sourceType: String? = null,
        playlistId: String? = null
    ) {
        playJob?.cancel()
        
        // Fetch the fresh song reference from MusicRepository so that later changes (e.g. renaming)
        // made after the song was queued are reflected
        val latestSong = MusicRepository.getSongById(song.id) ?: song

        // Find the index of the song in the queue
        val songIndex = queue.indexOfFirst { it.id == latestSong.id }.takeIf { it != -1 } ?: 0
        
        // Track the song as played
        shuffleHistory.add(latestSong.id)
        if (playbackHistory.lastOrNull()?.id != latestSong.id) {
            playbackHistory.add(latestSong)
        }
        
        val finalSourceTitle = sourceTitle ?: _playbackState.value.currentSourceTitle ?: latestSong.album
        val finalSourceType = sourceType ?: _playbackState.value.currentSourceType ?: "PLAYLIST"
        val finalPlaylistId = playlistId ?: _playbackState.value.currentPlaylistId
        
        // If shuffle is on, regenerate the shuffled queue unless it already belongs to this queue and contains the song
        if (_playbackState.value.isShuffleOn && queue.isNotEmpty()) {
            if (shuffledQueue.isEmpty() || _playbackState.value.queue != queue || 
                !shuffledQueue.map{ it.id }.contains(latestSong.id)) {
                val others = queue.filter { it.id != latestSong.id }.shuffled()
                shuffledQueue = listOf(latestSong) + others
            }
        } else if (!_playbackState.value.isShuffleOn) {
            shuffledQueue = emptyList()
        }

        // Eagerly update state to show the song instantly.
        _playbackState.update {
            it.copy(
                currentSong = latestSong,
                currentSourceTitle = finalSourceTitle,
                currentSourceType = finalSourceType,
                currentPlaylistId = finalPlaylistId,
                isPlaying = true,
                currentPositionMs = 0L,
                durationMs = latestSong.durationMs,
                queue = queue,
                queueIndex = songIndex
            )
        }

        // Launch the full playback process in the background.
        playJob = scope.launch(Dispatchers.Default) {
            // Resolve the stream URL for the song
            val streamUrl = OnlineMusicManager.resolveStreamUrlForSong(latestSong)
            
            // Trial detection: repository flag, Apple/iTunes stream URL or a duration of at most 30 seconds
            val isTrial = MusicRepository.isTrialSong(latestSong) || 
                          streamUrl.contains("apple.com", true) || 
                          streamUrl.contains("itunes", true) ||
                          (latestSong.durationMs in 1..30000)
                          
            // Set the target duration immediately, falling back to 3:00 when unknown
            val targetDuration = when {
                isTrial -> 30_000L
                latestSong.durationMs > 0L -> latestSong.durationMs
                else -> 180_000L
            }

            val tempSong = latestSong.copy(mediaUrl = streamUrl, durationMs = targetDuration)
            _playbackState.update { 
                it.copy(
                    currentSong = tempSong,
                    isPlaying = true,
                    durationMs = targetDuration
                ).copy(currentPositionMs = 0L)
            }

            playAudioStreamHandler?.invoke(
                tempSong,
                { posMs, durMs -> 
                    _playbackState.update { state -> 
                        // Re-check trial status of the current song on every progress update
                        val currentIsTrial = state.currentSong?.let { 
                            MusicRepository.isTrialSong(it) || 
                            it.mediaUrl.contains("apple.com", true) ||
                            it.mediaUrl.contains("itunes", true) ||
                            (it.durationMs in 1..30000)
                        } ?: isTrial

                        val authoritativeDur = when {
                            currentIsTrial -> 30_000L
                            state.durationMs > 0L -> state.durationMs // Prefer the pre-set duration
                            durMs > 0L -> durMs
                            else -> state.durationMs // Fallback to existing
                        }
                        state.copy(currentPositionMs = posMs, durationMs = authoritativeDur) 
                    }
                    if (posMs >= 5000L) {
                        MusicRepository.recordSongListened(tempSong.id)
                    }
                },
                { skipToNext() }
            )
        }
    }

    fun playPause() {
        val current = _playbackState.value
        if (current.isPlaying) {
            pauseAudioStreamHandler?.invoke()
            _playbackState.update { it.copy(isPlaying = false) }
        } else {
            if (current.currentSong != null) {
                resumeAudioStreamHandler?.invoke()
                _playbackState.update { it.copy(isPlaying = true) }
            } else if (current.queue.isNotEmpty()) {
                playSong(current.queue.first(), current.queue)
            }
        }
    }

    var isCrossfadeEnabled: Boolean = false

    fun seekTo(positionMs: Long) {
        seekAudioStreamHandler?.invoke(positionMs)
        _playbackState.update { it.copy(currentPositionMs = positionMs) }
    }

    fun skipToNext() {
        val current = _playbackState.value
        if (current.queue.isEmpty()) return
        
        // SHUFFLE-AWARE: Use shuffledQueue when shuffle is on
        val effectiveQueue = if (current.isShuffleOn && shuffledQueue.isNotEmpty()) {
            shuffledQueue
        } else {
            current.queue
        }
        
        val currentIndex = effectiveQueue.indexOfFirst { it.id == current.currentSong?.id }.takeIf { it != -1 } ?: 0

        var nextIndex = currentIndex + 1
        if (nextIndex >= effectiveQueue.size) {
            if (current.isRepeatOn) nextIndex = 0
            else {
                stopAudioStreamHandler?.invoke()
                _playbackState.update { it.copy(isPlaying = false) }
                return
            }
        }
        playSong(effectiveQueue[nextIndex], current.queue)
    }

    fun skipToPrevious() {
        val current = _playbackState.value
        if (current.queue.isEmpty()) return
        if (current.currentPositionMs > 3000) { seekTo(0); return }
        
        // SHUFFLE-AWARE: Use shuffledQueue when shuffle is on
        if (current.isShuffleOn && shuffledQueue.isNotEmpty()) {
            val currentIndex = shuffledQueue.indexOfFirst { it.id == current.currentSong?.id }.takeIf { it != -1 } ?: 0
            if (currentIndex <= 0) { seekTo(0); return }
            playSong(shuffledQueue[currentIndex - 1], current.queue)
            return
        }
        
        val currentIndex = current.queue.indexOfFirst { it.id == current.currentSong?.id }.takeIf { it != -1 } ?: 0
        if (currentIndex <= 0) {
            if (current.isRepeatOn) playSong(current.queue.last(), current.queue)
            else seekTo(0)
            return
        }
        playSong(current.queue[currentIndex - 1], current.queue)
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackState.update { it.copy(playbackSpeed = speed) }
    }

    fun savePlaybackStateToPrefs(context: Any? = null) {
        // No-op
    }

    fun restorePlaybackStateFromPrefs(context: Any? = null) {
        // No-op
    }

    // --- Mode Toggles ---

    fun toggleShuffle() {
        _playbackState.update { 
            val enablingShuffle = !it.isShuffleOn
            if (enablingShuffle && it.queue.isNotEmpty()) {
                val current = it.currentSong
                val remaining = it.queue.filter { s -> s.id != current?.id }.shuffled()
                shuffledQueue = if (current != null) listOf(current) + remaining else remaining
            } else {
                shuffledQueue = emptyList()
            }
            it.copy(isShuffleOn = enablingShuffle) 
        }
    }

    fun toggleRepeat() {
        _playbackState.update { it.copy(isRepeatOn = !it.isRepeatOn) }
    }

    fun toggleLikeCurrentSong() {
        val current = _playbackState.value.currentSong ?: return
        MusicRepository.toggleLikeSong(current)
        
        // Fetch updated state from MusicRepository to ensure it's accurate
        val updatedSong = MusicRepository.getSongById(current.id) ?: current.copy(isLiked = !current.isLiked)
        _playbackState.update { it.copy(currentSong = updatedSong) }
    }

    fun updateCurrentSongIfPlaying(songId: String, newArtist: String) {
        val current = _playbackState.value.currentSong
        if (current != null && current.id == songId) {
            // Updated immutable copy for the artist name
            val updatedSong = current.copy(artist = newArtist)
            _playbackState.update { it.copy(currentSong = updatedSong) }
        }
    }

    fun refreshCurrentSongFromRepository() {
        val current = _playbackState.value.currentSong ?: return
        val updatedSongFromDb = MusicRepository.getSongById(current.id)
        if (updatedSongFromDb != null) {
            val updatedQueue = _playbackState.value.queue.map { qSong ->
                MusicRepository.getSongById(qSong.id) ?: qSong
            }
            _playbackState.update {
                it.copy(
                    currentSong = updatedSongFromDb,
                    queue = updatedQueue
                )
            }
        }
    }

    fun clearPlaybackState() {
        stopAudioStreamHandler?.invoke()
        _playbackState.update { it.copy(
            currentSong = null,
            isPlaying = false,
            currentPositionMs = 0L,
            durationMs = 0L,
            queue = emptyList(),
            queueIndex = 0
        )}
    }

    fun onSongDeleted(songId: String) {
        // 0. Track this ID as removed globally
        _removedPreviewSongIdsState.update { it + songId }
        
        val current = _playbackState.value.currentSong
        val newQueue = _playbackState.value.queue.filter { it.id != songId }
        
        // Remove from shuffledQueue too
        shuffledQueue = shuffledQueue.filter { it.id != songId }
        
        // Remove from playbackHistory too
        playbackHistory.removeAll { it.id == songId }
        
        _playbackState.update { it.copy(queue = newQueue) }
        
        if (current != null && current.id == songId) {
            if (newQueue.isNotEmpty()) {
                playSong(newQueue.first(), newQueue)
            } else {
                clearPlaybackState()
            }
        }
    }

    /**
     * Filter out songs from the playback queue that have been deleted and no longer exist in MusicRepository.
     * This prevents playback of phantom/ghost songs.
     */
    fun filterDeletedSongsFromQueue() {
        val validSongIds = MusicRepository.songs.value.map { it.id }.toSet()
        val currentQueue = _playbackState.value.queue
        val filteredQueue = currentQueue.filter { song ->
            // Online songs are not checked against the local library
            song.id.startsWith("online_") || validSongIds.contains(song.id)
        }
        
        // If current song was deleted, update it
        val current = _playbackState.value.currentSong
        if (current != null && !current.id.startsWith("online_") && !validSongIds.contains(current.id)) {
            _playbackState.update { it.copy(queue = filteredQueue) }
            onSongDeleted(current.id)
        } else if (filteredQueue.size != currentQueue.size) {
            _playbackState.update { it.copy(queue = filteredQueue) }
        }
    }

    /**
     * If the currently playing source matches the given one, or the song is in the active queue,
     * remove the song from the queue.
     */
    fun removeSongFromQueueIfSourceMatches(sourceId: String, songId: String) {
        val current = _playbackState.value
        val matchesSource = current.currentSourceTitle.equals(sourceId, ignoreCase = true)
        val existsInQueue = current.queue.any { it.id == songId }
        
        if (matchesSource || existsInQueue) {
            onSongDeleted(songId)
        }
    }

    fun setPreferredAudioDevice(deviceInfo: Any? = null) {
        // No-op
    }

    // Audio stream handlers, set by the platform layer
    var playAudioStreamHandler: ((Song, (Long, Long) -> Unit, () -> Unit) -> Unit)? = null
    var pauseAudioStreamHandler: (() -> Unit)? = null
    var resumeAudioStreamHandler: (() -> Unit)? = null
    var seekAudioStreamHandler: ((Long) -> Unit)? = null
    var stopAudioStreamHandler: (() -> Unit)? = null
}
