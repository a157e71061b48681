/*
 * Plays two short local WAV files through DesktopAudioPlayer and checks that queue advance, pause,
 * seek and equalizer presets reach the JavaFX MediaPlayer. The whole class shares one installed
 * player as PlaybackManager's audio handler. Each test wraps playAudioStreamHandler to record or
 * pause the songs it starts, then restores the original in finally, because later tests rely on
 * that shared handler. The player's own state is read by reflection on the JavaFX thread through
 * readPlayer. @After clears PlaybackManager so no song carries into the next test.
 */
package com.brivonor.music.shared

import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.playback.EqualizerManager
import com.brivonor.music.shared.playback.PlaybackManager
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test

/**
 * The JavaFX audio player on PlaybackManager's hooks, playing the stand-in store's short WAV previews. ALSA's null
 * device takes the samples as fast as they come, so a preview plays through in milliseconds here.
 */
class DesktopAudioPlayerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun setUp() {
            // TestEnvironment must run first, as its comment asks before any manager is used. The
            // tests then expect install to have set playAudioStreamHandler, which they read with
            // !!.
            TestEnvironment.setUp()
            DesktopAudioPlayer.install()
        }
    }

    // Store previews (10 s WAVs) fetched from the stand-in into local files, as imported songs are.
    private fun previewFile(trackId: Long) = File(TestEnvironment.home, "preview_$trackId.wav").apply {
        // JUnit builds a new instance for each test, so this runs for each one, but the download
        // happens only when the file is not yet in the temp home.
        if (!exists()) writeBytes(URI("https://itunes.apple.com/preview/$trackId.wav").toURL().readBytes())
    }
    /**
     * 204_000 ms is the song's listed length, while the file holds a 10 s preview, so the natural
     * end the tests wait for comes from the file.
     */
    private val first = Song("local_audio_first", "Harbor Lights", "Nora Vale", "Tidewater", "", previewFile(1700000001).absolutePath, 204_000L, "Pop")
    private val second = Song("local_audio_second", "Cedar Road", "Karim Sol", "Sand Letters", "", previewFile(1700000005).absolutePath, 198_000L, "Arabic")

    /** Reads the JavaFX player on its thread. */
    private fun <T> readPlayer(read: (javafx.scene.media.MediaPlayer?) -> T): T {
        // player is a private field of the DesktopAudioPlayer object, so field.get below takes
        // that object itself as its receiver.
        val field = DesktopAudioPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }
        val value = java.util.concurrent.CompletableFuture<T>()
        // MediaPlayer is read on the JavaFX thread: runLater queues the read there, and the
        // future's get blocks this test thread until it has run.
        javafx.application.Platform.runLater { value.complete(read(field.get(DesktopAudioPlayer) as javafx.scene.media.MediaPlayer?)) }
        return value.get()
    }

    /** The JavaFX player's own position. */
    private fun pausedPlayerPositionMs(): Long = readPlayer { it?.currentTime?.toMillis()?.toLong() ?: -1L }

    /**
     * Resets PlaybackManager's shared queue and state between tests.
     */
    @After
    fun stop() = PlaybackManager.clearPlaybackState()

    @Test
    fun eachSongPlaysToItsNaturalEndAndTheNextSongStarts() {
        val player = PlaybackManager.playAudioStreamHandler!!
        val started = CopyOnWriteArrayList<String>()
        PlaybackManager.playAudioStreamHandler = { song, onProgress, onComplete ->
            started += song.title
            player(song, onProgress, onComplete)
        }
        try {
            PlaybackManager.playSong(first, listOf(first, second))
            // The first song's end starts the second; the second's end finishes the queue.
            awaitUntil(30_000, "the queue to play through") {
                // Both halves are needed, because isPlaying is also false in the gap between the
                // first song's end and the second's start.
                started.size == 2 && !PlaybackManager.playbackState.value.isPlaying
            }
            // The half-second wait gives a wrongly started third play the time to show up in
            // started before the asserts.
            Thread.sleep(500)
            assertEquals(listOf("Harbor Lights", "Cedar Road"), started)
            assertEquals(second.id, PlaybackManager.playbackState.value.currentSong?.id)
            assertFalse(PlaybackManager.playbackState.value.isPlaying)
        } finally {
            PlaybackManager.playAudioStreamHandler = player
        }
    }

    @Test
    fun pauseHoldsTheSongAndSeekMovesThePausedPlayer() {
        val player = PlaybackManager.playAudioStreamHandler!!
        val started = CopyOnWriteArrayList<String>()
        PlaybackManager.playAudioStreamHandler = { song, onProgress, onComplete ->
            started += song.title
            player(song, onProgress, onComplete)
            // Paused straight away: without the pause the preview would play through at once here.
            if (started.size == 1) PlaybackManager.playPause()
        }
        try {
            PlaybackManager.playSong(first, listOf(first, second))
            // 1.5 s is far longer than a preview takes on the null device, so an unpaused song
            // would already have moved the queue on.
            Thread.sleep(1_500)
            assertEquals(listOf("Harbor Lights"), started)
            assertFalse(PlaybackManager.playbackState.value.isPlaying)

            PlaybackManager.seekTo(9_000)
            // The ±100 ms window lets the player settle near 9 s rather than exactly on it.
            awaitUntil(10_000, "the paused player at the sought position") { pausedPlayerPositionMs() in 8_900L..9_100L }

            // Resumed, the song plays on to its end, and the next one starts.
            PlaybackManager.playPause()
            // After the seek, about 1 s of the 10 s preview is left, which plays out at once.
            awaitUntil(30_000, "the next song after the resumed one") { started.size == 2 }
        } finally {
            PlaybackManager.playAudioStreamHandler = player
        }
    }

    @Test
    fun aPresetChosenWhileASongPlaysReachesThePlayersEqualizer() {
        val player = PlaybackManager.playAudioStreamHandler!!
        PlaybackManager.playAudioStreamHandler = { song, onProgress, onComplete ->
            player(song, onProgress, onComplete)
            PlaybackManager.playPause()
        }
        try {
            PlaybackManager.playSong(first, listOf(first))
            awaitUntil(10_000, "the paused player") { readPlayer { it != null } }

            EqualizerManager.setEnabled(enabled = true)
            EqualizerManager.selectPreset(presetName = "Rock")
            // Rock's gains by band centre in Hz: 5, 3, -1, 3 and 5 dB, the same gains
            // EqualizerManagerTest expects after a restart.
            val bands = listOf(60.0 to 5.0, 230.0 to 3.0, 910.0 to -1.0, 3600.0 to 3.0, 14000.0 to 5.0)
            awaitUntil(10_000, "Rock on the player's five bands") {
                // Compared as (centre, gain) pairs, so both the band layout and the gains must
                // match; the wait gives the preset time to reach the player.
                readPlayer { p -> p!!.audioEqualizer.isEnabled && p.audioEqualizer.bands.map { it.centerFrequency to it.gain } == bands }
            }
        } finally {
            PlaybackManager.playAudioStreamHandler = player
            // Flat and then disabled, so later tests in this JVM find the equalizer off with no
            // preset gains.
            EqualizerManager.resetToFlat()
            EqualizerManager.setEnabled(enabled = false)
        }
    }
}
