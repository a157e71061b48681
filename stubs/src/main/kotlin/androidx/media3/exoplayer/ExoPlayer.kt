/*
 * Stands in for media3's ExoPlayer (Google's Maven is not reachable here), as a device and renderer with no sound:
 * it keeps its item, state, play-when-ready, speed, volume and preferred output, reads the item through its data
 * source and has Debian's ffprobe read the audio's duration, counts the position by the clock (SystemClock, which
 * Robolectric drives), and tells its listeners on the looper it was built on: ready, playing or not, ended when the
 * position reaches the duration, and an error (then idle) for an item that cannot be read.
 * The item is read and probed when prepare() (or setMediaItem() on a prepared player) is called, so a test needs only
 * to idle the looper for the outcome to arrive.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.BadHttpStatusException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ExoPlayer private constructor(
    private val context: Context,
    private val dataSourceFactory: DataSource.Factory
) : Player {

    class Builder(private val context: Context) {
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory): Builder =
            apply { this.mediaSourceFactory = mediaSourceFactory }

        /**
         * The attributes and the audio-focus flag are ignored; media3 uses them to request and
         * handle audio focus.
         */
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean): Builder = this

        /**
         * Ignored, whereas media3 pauses playback when the output becomes noisy if this is set.
         */
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean): Builder = this

        /**
         * A media source factory other than DefaultMediaSourceFactory is dropped, and its data
         * source with it; media3 plays through whatever factory it is given.
         */
        fun build(): ExoPlayer = ExoPlayer(
            context,
            (mediaSourceFactory as? DefaultMediaSourceFactory)?.dataSourceFactory ?: DefaultDataSource.Factory(context)
        )
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var playWhenReady = false
    private var durationMs = C.TIME_UNSET
    private var loadGeneration = 0

    /** The position is [positionAtClockMs] at [clockMs] and advances by the clock while playing. */
    private var positionAtClockMs = 0L
    private var clockMs = SystemClock.uptimeMillis()

    private val endOfItem = Runnable { reachEnd() }

    var playbackState: Int = Player.STATE_IDLE
        private set

    val audioSessionId: Int =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()

    var volume: Float = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    var playbackParameters: PlaybackParameters = PlaybackParameters(1f)
        set(value) {
            holdPosition()
            field = value
            scheduleEnd()
        }

    var preferredAudioDevice: AudioDeviceInfo? = null
        private set

    val isPlaying: Boolean
        get() = playWhenReady && playbackState == Player.STATE_READY

    val currentPosition: Long
        get() {
            if (!isPlaying) return positionAtClockMs
            val position = positionAtClockMs + ((SystemClock.uptimeMillis() - clockMs) * playbackParameters.speed).toLong()
            return if (durationMs == C.TIME_UNSET) position else position.coerceAtMost(durationMs)
        }

    val duration: Long
        get() = durationMs

    fun addListener(listener: Player.Listener) {
        listeners.addIfAbsent(listener)
    }

    fun setPreferredAudioDevice(audioDeviceInfo: AudioDeviceInfo?) {
        // Only kept: the stub plays no sound, so no output is routed to the device.
        preferredAudioDevice = audioDeviceInfo
    }

    fun setMediaItem(mediaItem: MediaItem) = setMediaItem(mediaItem, 0L)

    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        handler.removeCallbacks(endOfItem)
        this.mediaItem = mediaItem
        durationMs = C.TIME_UNSET
        setPosition(startPositionMs)
        // A prepared player loads its new item at once; an idle one waits for prepare().
        if (playbackState != Player.STATE_IDLE) {
            changeState(Player.STATE_BUFFERING)
            load(mediaItem)
        }
    }

    fun prepare() {
        // With no item, the stub stays idle, where media3's prepare moves an empty playlist to
        // STATE_ENDED.
        val item = mediaItem ?: return
        if (playbackState != Player.STATE_IDLE) return
        changeState(Player.STATE_BUFFERING)
        load(item)
    }

    fun play() = setPlayWhenReady(true)

    fun pause() = setPlayWhenReady(false)

    fun seekTo(positionMs: Long) {
        setPosition(if (durationMs == C.TIME_UNSET) positionMs.coerceAtLeast(0L) else positionMs.coerceIn(0L, durationMs))
        // Unlike media3, a seek never enters STATE_BUFFERING: an ended player goes straight back
        // to READY, and any other player keeps its state.
        if (playbackState == Player.STATE_ENDED) changeState(Player.STATE_READY)
        scheduleEnd()
    }

    fun stop() {
        loadGeneration++
        handler.removeCallbacks(endOfItem)
        changeState(Player.STATE_IDLE)
    }

    fun clearMediaItems() {
        loadGeneration++
        handler.removeCallbacks(endOfItem)
        mediaItem = null
        durationMs = C.TIME_UNSET
        setPosition(0L)
        if (playbackState != Player.STATE_IDLE) changeState(Player.STATE_ENDED)
    }

    private fun setPlayWhenReady(value: Boolean) {
        if (playWhenReady == value) return
        val wasPlaying = isPlaying
        holdPosition()
        playWhenReady = value
        if (wasPlaying != isPlaying) listeners.forEach { it.onIsPlayingChanged(isPlaying) }
        scheduleEnd()
    }

    private fun changeState(state: Int) {
        if (playbackState == state) return
        val wasPlaying = isPlaying
        holdPosition()
        playbackState = state
        listeners.forEach { it.onPlaybackStateChanged(state) }
        if (wasPlaying != isPlaying) listeners.forEach { it.onIsPlayingChanged(isPlaying) }
    }

    /** Fixes the position counted so far, before anything that changes how it advances. */
    private fun holdPosition() = setPosition(currentPosition)

    private fun setPosition(positionMs: Long) {
        positionAtClockMs = positionMs
        clockMs = SystemClock.uptimeMillis()
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(endOfItem)
        if (!isPlaying || durationMs == C.TIME_UNSET) return
        val remainingMs = ((durationMs - currentPosition) / playbackParameters.speed).toLong()
        handler.postDelayed(endOfItem, remainingMs.coerceAtLeast(0L))
    }

    private fun reachEnd() {
        if (!isPlaying) return
        setPosition(durationMs)
        changeState(Player.STATE_ENDED)
    }

    /** Reads and probes [item] now; the outcome reaches the listeners through the looper. */
    private fun load(item: MediaItem) {
        val generation = ++loadGeneration
        // The item is read and probed on the caller's thread, where media3 loads on its own
        // playback thread.
        val outcome = runCatching { probeDurationMs(item.localConfiguration?.uri ?: throw FileNotFoundException("No Uri")) }
        handler.post {
            if (generation != loadGeneration) return@post
            outcome.fold(onSuccess = { ready(it) }, onFailure = { fail(it) })
        }
    }

    private fun ready(itemDurationMs: Long) {
        durationMs = itemDurationMs
        if (durationMs != C.TIME_UNSET && positionAtClockMs > durationMs) setPosition(durationMs)
        changeState(Player.STATE_READY)
        scheduleEnd()
    }

    private fun fail(cause: Throwable) {
        val errorCode = when (cause) {
            is FileNotFoundException -> PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
            is BadHttpStatusException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            is IOException -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
            else -> PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        }
        val error = PlaybackException("Source error: ${cause.message}", cause, errorCode)
        listeners.forEach { it.onPlayerError(error) }
        changeState(Player.STATE_IDLE)
    }

    /** The duration of the audio at [uri] (C.TIME_UNSET when the stream does not tell it), or a failure. */
    private fun probeDurationMs(uri: Uri): Long {
        val isFile = uri.scheme == null || uri.scheme.equals("file", ignoreCase = true)
        val file = if (isFile) {
            File(uri.path ?: throw FileNotFoundException(uri.toString())).also {
                if (!it.isFile) throw FileNotFoundException(it.path)
            }
        } else {
            File.createTempFile("player", null, context.cacheDir).also { temp ->
                dataSourceFactory.createDataSource().open(uri).use { input -> temp.outputStream().use { input.copyTo(it) } }
            }
        }
        try {
            val process = ProcessBuilder(
                FFPROBE, "-v", "error", "-select_streams", "a:0",
                "-show_entries", "stream=codec_type:format=duration", "-of", "default=noprint_wrappers=1", file.path
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(PROBE_TIMEOUT_S, TimeUnit.SECONDS)) process.destroyForcibly()
            val fields = output.lines().mapNotNull { line ->
                line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1].trim() }
            }.toMap()
            if (process.exitValue() != 0 || fields["codec_type"] != "audio") {
                throw UnsupportedOperationException("No audio that can be read in $uri: ${output.trim()}")
            }
            val seconds = fields["duration"]?.toDoubleOrNull() ?: return C.TIME_UNSET
            return (seconds * 1000).toLong()
        } finally {
            if (!isFile) file.delete()
        }
    }

    private companion object {
        const val FFPROBE = "/usr/bin/ffprobe"
        const val PROBE_TIMEOUT_S = 30L
    }
}
