/*
 * Connects PlaybackManager's shared playback to one JavaFX MediaPlayer. install registers hooks
 * that queue work on the JavaFX thread, and every read or write of the player field happens there.
 * Two coroutines follow the speed and equalizer flows and push each change to whichever player is
 * current. play reads the current values of those flows itself, so a new player starts with them.
 * Before the first play, pause, resume, seek and the collectors find no player and do nothing.
 */
package com.brivonor.music.shared

import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.playback.EqualizerManager
import com.brivonor.music.shared.playback.PlaybackManager
import java.io.File
import javafx.application.Platform
import javafx.scene.media.EqualizerBand
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The desktop's audio player, set on PlaybackManager's play, pause, resume, seek and stop hooks:
 * JavaFX media plays each song's mediaUrl (a file, http or https URL, or a plain path). A new song
 * stops the previous stream first. Progress is reported while it plays, and onComplete is called
 * only when a stream reaches its natural end. The playback speed is the player's rate, and
 * EqualizerManager's state is the player's equalizer.
 */
object DesktopAudioPlayer {

    /** How often, at most, progress is reported while a song plays. */
    private const val PROGRESS_INTERVAL_MS = 250L

    /** EqualizerManager's band centres in Hz: "60 Hz" gives 60, "3.6 kHz" gives 3600. */
    private val bandCentresHz = EqualizerManager.BAND_FREQUENCIES.map { label ->
        val (number, unit) = label.split(" ")
        // Only "kHz" multiplies by 1000, and any other unit keeps the number. A label without a
        // space throws when the object initialises.
        number.toDouble() * if (unit == "kHz") 1000 else 1
    }

    /**
     * Assigned and cleared only inside actions queued by onFxThread, so all access to it happens
     * on the JavaFX thread.
     */
    private var player: MediaPlayer? = null
    private var toolkitStarted = false
    /**
     * Nothing here cancels this scope, so the two collectors launched in install run for the life
     * of the process.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    fun install() {
        // Returns at once. runLater runs queued actions in order, so a play followed by a pause
        // takes effect in that order.
        PlaybackManager.playAudioStreamHandler = { song, onProgress, onComplete ->
            onFxThread { play(song, onProgress, onComplete) }
        }
        PlaybackManager.pauseAudioStreamHandler = { onFxThread { player?.pause() } }
        PlaybackManager.resumeAudioStreamHandler = { onFxThread { player?.play() } }
        // positionMs is a millisecond offset into the current stream.
        PlaybackManager.seekAudioStreamHandler = { positionMs ->
            onFxThread { player?.seek(Duration.millis(positionMs.toDouble())) }
        }
        PlaybackManager.stopAudioStreamHandler = { onFxThread { stopCurrent() } }
        scope.launch {
            // distinctUntilChanged drops repeated speeds, so other playback-state changes do not
            // reset the rate.
            PlaybackManager.playbackState.map { it.playbackSpeed }.distinctUntilChanged().collect { speed ->
                onFxThread { player?.rate = speed.toDouble() }
            }
        }
        scope.launch {
            // Each equalizer state rebuilds the current player's bands. With no player, the next
            // play picks up the latest state.
            EqualizerManager.eqState.collect { eq -> onFxThread { player?.let { applyEqualizer(it, eq) } } }
        }
    }

    /** Runs [action] on the JavaFX thread, starting the toolkit on first use. */
    @Synchronized
    private fun onFxThread(action: () -> Unit) {
        // @Synchronized guards this check and the flag, so startup is tried once even when hooks
        // fire from several threads.
        if (!toolkitStarted) {
            try {
                // Platform.startup throws IllegalStateException when the toolkit already runs. The
                // empty runnable is enough, because work arrives through runLater.
                Platform.startup {}
            } catch (e: IllegalStateException) {
                // The toolkit already runs in this JVM.
            }
            // Closing the app's window must not depend on JavaFX windows, of which there are none.
            Platform.setImplicitExit(false)
            toolkitStarted = true
        }
        // Queues rather than runs, so an exception from action surfaces on the JavaFX thread, not
        // in the caller.
        Platform.runLater(action)
    }

    private fun play(song: Song, onProgress: (Long, Long) -> Unit, onComplete: () -> Unit) {
        stopCurrent()
        val source = song.mediaUrl.trim()
        // A blank source still stops the previous song but starts nothing, and onComplete is never
        // called for it.
        if (source.isBlank()) return
        // Anything else, such as "music/a.mp3", becomes an absolute file: URI, resolved against
        // the working directory when relative.
        val uri = if (source.startsWith("file:") || source.startsWith("http://") || source.startsWith("https://")) {
            source
        } else {
            File(source).toURI().toString()
        }
        // An unsupported URI or format throws here. The error is printed, and player stays null
        // after stopCurrent.
        val newPlayer = try {
            MediaPlayer(Media(uri))
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Each player has its own throttle. Starting at 0 makes the first time change report at
        // once.
        var lastReportMs = 0L
        newPlayer.currentTimeProperty().addListener { _, _, time ->
            val now = System.currentTimeMillis()
            // Throttles by wall clock, not media time: at rate 2.0 a report still comes at most
            // every 250 ms, covering about 500 ms of audio.
            if (now - lastReportMs >= PROGRESS_INTERVAL_MS) {
                lastReportMs = now
                // An unknown or indefinite duration is not finite, so it is reported as a total of
                // 0.
                val total = newPlayer.totalDuration?.toMillis()?.takeIf { it.isFinite() }?.toLong() ?: 0L
                onProgress(time.toMillis().toLong(), total)
            }
        }
        newPlayer.setOnEndOfMedia {
            // A replaced or stopped player never reaches here, so only a natural end moves on.
            if (player === newPlayer) {
                // Stopping first frees this player, so a next song started from onComplete finds
                // player already null.
                stopCurrent()
                onComplete()
            }
        }
        newPlayer.setOnError { newPlayer.error?.printStackTrace() }
        // The collectors in install react only to later changes, so the current values are applied
        // here.
        newPlayer.rate = PlaybackManager.playbackState.value.playbackSpeed.toDouble()
        applyEqualizer(newPlayer, EqualizerManager.eqState.value)
        player = newPlayer
        newPlayer.play()
    }

    /** Switches [target]'s equalizer on or off and sets its bands to the five of [eq], each 1.5 times its centre wide. */
    private fun applyEqualizer(target: MediaPlayer, eq: EqualizerManager.EqState) {
        target.audioEqualizer.isEnabled = eq.isEnabled
        // zip stops at the shorter list. For example, a 1000 Hz centre with gain 3 becomes a band
        // 1500 Hz wide boosted 3 dB.
        target.audioEqualizer.bands.setAll(bandCentresHz.zip(eq.bandGainsDb) { hz, gain -> EqualizerBand(hz, hz * 1.5, gain.toDouble()) })
    }

    /**
     * Clearing player makes the identity check in onEndOfMedia fail for this instance, and
     * removing the handler drops a late end event. After dispose, the instance must not be used.
     */
    private fun stopCurrent() {
        val current = player ?: return
        player = null
        current.onEndOfMedia = null
        current.stop()
        current.dispose()
    }
}
