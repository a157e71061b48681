/*
 * These Robolectric tests drive the PlaybackManager object end to end against real WAV files made
 * by writeTaggedWav. Setup imports three 5-second songs into MusicRepository, registers a
 * MusicService binder, and resets the shared player, shuffle, repeat and speed, so every test
 * starts from the same state. Each test calls PlaybackManager's public methods and then runs the
 * main looper with idle, which lets posted work and simulated playback time proceed. It then
 * asserts on playbackState and on the underlying player. PlaybackManager, MusicRepository and
 * EqualizerManager outlive each test, so setup and teardown both clear their state, and a test
 * that changes a setting restores it.
 */
package com.brivonor.music.playback

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.audiofx.Equalizer
import android.net.Uri
import com.brivonor.music.data.manager.ArtistSuggestionsManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.testing.writeTaggedWav
import com.brivonor.music.ui.components.MiniPlayer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlaybackManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var songs: List<Song>

    /**
     * This is a getter, so every assertion reads the latest emitted PlaybackState rather than a
     * snapshot taken when the test class was built.
     */
    private val state get() = PlaybackManager.playbackState.value

    @Before
    fun startWithThreeSongs() {
        ArtistSuggestionsManager.clearAndDeleteCache(context)
        // The repository is initialized against this test's application before the wipe, so the
        // wipe and the imports below act on this context.
        MusicRepository.initialize(context)
        MusicRepository.wipeAllData(context)
        // Ids run local_0 to local_2 in list order, so songs[i] is the i-th title. Each song's
        // duration of 5_000 ms matches its 5-second file, and the end-of-song test below relies on
        // that length.
        songs = listOf("Alpha", "Beta", "Gamma").mapIndexed { i, title ->
            val file = writeTaggedWav(File(context.filesDir, "local_music/$title.wav"), title, "Ann", "Album", seconds = 5)
            Song("local_$i", title, "Ann", "Album", "", Uri.fromFile(file).toString(), 5_000L, "Pop")
        }
        MusicRepository.addImportedSongs(songs)

        // The service the app starts, handed to PlaybackManager when it binds.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // Any bindService call from this context for MusicService now receives this service's
        // binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, MusicService::class.java), service.onBind(null)
        )
        // A fresh player for this test's application; the object outlives each test.
        PlaybackManager.player?.stop()
        PlaybackManager.exoPlayer = null
        // The equalizer hardware is released together with the old player, so the equalizer test
        // finds the equalizer attached to the new player's audio session.
        EqualizerManager.releaseHardware()
        PlaybackManager.initialize(context)
        PlaybackManager.clearPlaybackState()
        // Shuffle and repeat toggles only flip state, so each is called only when it is on; an
        // unconditional call would switch a cleared mode back on.
        if (state.isShuffleOn) PlaybackManager.toggleShuffle()
        if (state.isRepeatOn) PlaybackManager.toggleRepeat()
        PlaybackManager.setPlaybackSpeed(1f)
        // This runs whatever initialize and the resets above posted to the main looper before any
        // test starts.
        idle()
    }

    /** The objects outlive this test; later test classes start from an empty library. */
    @After
    fun leaveEmpty() {
        // Playback state is cleared before the wipe, so no song stays current after its library
        // entry is gone.
        PlaybackManager.clearPlaybackState()
        MusicRepository.wipeAllData(context)
    }

    /**
     * With ms 0 this runs only tasks already due. A positive ms advances the looper clock by that
     * much, which is how the tests simulate elapsed playback time.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun play(index: Int) {
        // The whole three-song list is always the queue, so play(i) should leave queueIndex at i.
        PlaybackManager.playSong(songs[index], songs, "My Songs", "PLAYLIST", "pl_local")
        idle()
    }

    private fun current() = state.currentSong?.title

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun playingASongFromAListShowsItInTheMiniPlayerAndTheServiceNotification() = runComposeUiTest {
        setContent {
            // The MiniPlayer reads the same application context that PlaybackManager was
            // initialized with.
            CompositionLocalProvider(LocalContext provides context) {
                val playbackState by PlaybackManager.playbackState.collectAsState()
                MiniPlayer(playbackState, onPlayPauseClick = { PlaybackManager.playPause() }, onLikeClick = {}, onClick = {})
            }
        }
        play(1)

        onNodeWithText("Beta").assertExists()
        assertEquals(1, state.queueIndex)
        assertTrue(PlaybackManager.player!!.isPlaying)
        // last() takes the most recently posted notification, which should describe the song just
        // started.
        val notification = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        assertEquals("Beta", shadowOf(notification).contentTitle)
        assertEquals("Ann", shadowOf(notification).contentText)

        // The click reaches PlaybackManager.playPause through the MiniPlayer's callback, and the
        // idle lets the pause reach the player.
        onNodeWithContentDescription("Pause").performClick()
        idle()
        assertFalse(PlaybackManager.player!!.isPlaying)
        onNodeWithContentDescription("Play").assertExists()
    }

    @Test
    fun nextAndPreviousFollowTheQueueAndRepeatWrapsAround() {
        play(0)
        // Two skips from index 0 land on index 2, the last song.
        PlaybackManager.skipToNext(); idle()
        PlaybackManager.skipToNext(); idle()
        assertEquals("Gamma", current())

        // At the end without repeat, playback stops on the last song.
        PlaybackManager.skipToNext(); idle()
        assertEquals("Gamma", current())
        assertFalse(state.isPlaying)

        // With repeat on, next from the last song wraps to index 0, and previous from index 0
        // wraps back to index 2.
        PlaybackManager.toggleRepeat()
        PlaybackManager.skipToNext(); idle()
        assertEquals("Alpha", current())
        PlaybackManager.skipToPrevious(); idle()
        assertEquals("Gamma", current())

        // More than 3 s in, previous restarts the song instead.
        idle(3_500)
        PlaybackManager.skipToPrevious(); idle()
        assertEquals("Gamma", current())
        // The title stays the same and the position is back to 0. This separates a restart from a
        // move to another song.
        assertEquals(0L, PlaybackManager.player!!.currentPosition)
    }

    @Test
    fun crossfadeFadesInAndStartsTheNextSongJustBeforeTheEnd() {
        // These songs last 8 s, so both checkpoints below fall inside the first song.
        val long = listOf("Delta", "Epsilon").mapIndexed { i, title ->
            val file = writeTaggedWav(File(context.filesDir, "local_music/$title.wav"), title, "Ann", "Album", seconds = 8)
            Song("long_$i", title, "Ann", "Album", "", Uri.fromFile(file).toString(), 8_000L, "Pop")
        }
        MusicRepository.addImportedSongs(long)
        PlaybackManager.isCrossfadeEnabled = true
        try {
            PlaybackManager.playSong(long[0], long)
            idle(2_000)
            // Two seconds in, the volume must be between 0.20 and 0.30, meaning the fade-in is
            // still under way.
            assertEquals(0.25f, PlaybackManager.player!!.volume, 0.05f)

            // 2_000 + 5_850 = 7_850 ms, which is 150 ms before the 8 s end, and by then the second
            // song must already be current.
            idle(5_850)
            assertEquals("Epsilon", current())
        } finally {
            // The flag lives on the shared PlaybackManager, so it is reset even when an assertion
            // fails.
            PlaybackManager.isCrossfadeEnabled = false
        }
    }

    @Test
    fun shuffleVisitsEveryOtherSongOnceStartingFromTheCurrentOne() {
        play(1)
        PlaybackManager.toggleShuffle()
        // The list holds the starting song and then the song after each of two skips, three
        // entries in all.
        val visited = mutableListOf(current())
        repeat(2) { PlaybackManager.skipToNext(); idle(); visited.add(current()) }

        assertEquals("Beta", visited.first())
        // Three entries can only form the full three-title set if none repeats, so each song is
        // visited exactly once.
        assertEquals(setOf("Alpha", "Beta", "Gamma"), visited.toSet())
        // Once every song has played, one more skip without repeat stops playback.
        PlaybackManager.skipToNext(); idle()
        assertFalse(state.isPlaying)
    }

    @Test
    fun theEndOfASongStartsTheNextOne() {
        play(0)
        // 5_100 ms runs 100 ms past the first song's 5 s end.
        idle(5_100)

        assertEquals("Beta", current())
        assertTrue(PlaybackManager.player!!.isPlaying)

        // A song whose file is gone does not leave the one before it playing.
        File(context.filesDir, "local_music/Gamma.wav").delete()
        // Gamma's file is gone while Beta is playing, so starting it must not leave Beta's audio
        // running.
        play(2)
        assertFalse(state.isPlaying)
        assertFalse(PlaybackManager.player!!.isPlaying)
    }

    @Test
    fun pauseHoldsThePositionAndSeekMovesIt() {
        play(0)
        idle(1_000)
        PlaybackManager.playPause(); idle()
        assertFalse(state.isPlaying)
        idle(2_000)
        // Two seconds of idle while paused leave the position at the 1_000 ms where the pause
        // happened.
        assertEquals(1_000L, PlaybackManager.player!!.currentPosition)

        PlaybackManager.seekTo(3_000); idle()
        assertEquals(3_000L, state.currentPositionMs)
        PlaybackManager.playPause(); idle(500)
        assertTrue(state.isPlaying)
        // Playback resumes at the 3_000 ms seek point, so 500 ms later the position is 3_500.
        assertEquals(3_500L, PlaybackManager.player!!.currentPosition)
    }

    @Test
    fun speedChangesHowFastTheSongAdvances() {
        play(0)
        PlaybackManager.setPlaybackSpeed(2f); idle(1_000)

        assertEquals(2f, state.playbackSpeed)
        // At speed 2, 1_000 ms of looper time advances the song by 2_000 ms.
        assertEquals(2_000L, PlaybackManager.player!!.currentPosition)
        // The next song keeps the chosen speed.
        PlaybackManager.skipToNext(); idle(1_000)
        // The new song starts at 0 and again reaches 2_000 ms after 1_000 ms, so the speed carried
        // over.
        assertEquals(2_000L, PlaybackManager.player!!.currentPosition)
    }

    @Test
    fun anEqualizerPresetSetsTheBandsOnThePlayersSession() {
        EqualizerManager.setEnabled(context, true)
        EqualizerManager.selectPreset(context, "Bass Booster")
        // The equalizer the manager attached to the player's audio session.
        val equalizer = EqualizerManager::class.java.getDeclaredField("audioEqualizer")
            .apply { isAccessible = true }.get(EqualizerManager) as Equalizer
        val session = EqualizerManager::class.java.getDeclaredField("currentAudioSessionId")
            .apply { isAccessible = true }.get(EqualizerManager)
        assertEquals(PlaybackManager.player!!.audioSessionId, session)
        assertTrue(equalizer.enabled)
        // Equalizer.getBandLevel reports millibels, so the preset is expected to set +6 dB on the
        // first of five bands, falling to -1 dB on the fifth.
        assertEquals(listOf<Short>(600, 400, 100, 0, -100), (0 until 5).map { equalizer.getBandLevel(it.toShort()) })
        assertEquals("Bass Booster", EqualizerManager.eqState.value.presetName)
    }
}
