/*
 * Tests PlaybackManager's queue logic without any audio. @Before replaces all five audio handlers
 * with recorders: play calls land in started, while pause, resume, seek and stop become strings in
 * calls. The captured progress and complete callbacks let a test report a position or end a song
 * as a real player would. @After clears playback and turns shuffle and repeat back off, because
 * they are toggles on the shared singleton and would otherwise carry into the next test.
 */
package com.brivonor.music.shared

import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.playback.PlaybackManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** PlaybackManager's queue, next, previous, shuffle and repeat, seen through the audio player's hooks. */
class PlaybackManagerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun setUp() = TestEnvironment.setUp()
    }

    private val started = CopyOnWriteArrayList<Song>()
    /**
     * These hold the callbacks of the latest started song; each start replaces them.
     */
    private var progress: ((Long, Long) -> Unit)? = null
    private var complete: (() -> Unit)? = null
    private val calls = CopyOnWriteArrayList<String>()

    private val queue = listOf("one", "two", "three").map { name ->
        Song("local_queue_$name", name, "Queue Band", "Queue", "", "https://media.example.net/$name.mp3", 200_000L, "Local Audio")
    }

    @Before
    fun installHooks() {
        PlaybackManager.playAudioStreamHandler = { song, onProgress, onComplete ->
            progress = onProgress
            complete = onComplete
            started += song
        }
        PlaybackManager.pauseAudioStreamHandler = { calls += "pause" }
        PlaybackManager.resumeAudioStreamHandler = { calls += "resume" }
        PlaybackManager.seekAudioStreamHandler = { calls += "seek $it" }
        PlaybackManager.stopAudioStreamHandler = { calls += "stop" }
    }

    @After
    fun clear() {
        PlaybackManager.clearPlaybackState()
        if (PlaybackManager.playbackState.value.isShuffleOn) PlaybackManager.toggleShuffle()
        if (PlaybackManager.playbackState.value.isRepeatOn) PlaybackManager.toggleRepeat()
    }

    private fun awaitStarted(count: Int): Song {
        // Songs reach the handler asynchronously, so this waits for count starts and returns the
        // count-th one, counting from 1.
        awaitUntil(message = "song $count to reach the player") { started.size >= count }
        return started[count - 1]
    }

    @Test
    fun theQueuePlaysThroughNextCompletionAndPrevious() {
        PlaybackManager.playSong(queue[0], queue, "Queue", "PLAYLIST", "custom_pl_queue")
        val first = awaitStarted(1)
        assertEquals("one", first.title)
        assertEquals("the player gets the song's own URL", "https://media.example.net/one.mp3", first.mediaUrl)
        assertEquals(200_000L, first.durationMs)

        // Reporting 1.5 s through the player's progress callback sets currentPositionMs.
        progress!!(1_500L, 200_000L)
        assertEquals(1_500L, PlaybackManager.playbackState.value.currentPositionMs)

        PlaybackManager.skipToNext()
        assertEquals("two", awaitStarted(2).title)
        // Calling the captured onComplete stands for the song's natural end.
        complete!!()
        assertEquals("the natural end starts the next song", "three", awaitStarted(3).title)
        // queueIndex counts from 0, so the third song is 2.
        assertEquals(2, PlaybackManager.playbackState.value.queueIndex)

        // Early in a song, previous goes back a song; later it restarts the song.
        PlaybackManager.skipToPrevious()
        assertEquals("two", awaitStarted(4).title)
        // 10 s in is past the point where previous changes song, so it seeks to 0 and resets the
        // position instead.
        progress!!(10_000L, 200_000L)
        PlaybackManager.skipToPrevious()
        assertTrue(calls.contains("seek 0"))
        assertEquals(0L, PlaybackManager.playbackState.value.currentPositionMs)

        PlaybackManager.playPause()
        assertFalse(PlaybackManager.playbackState.value.isPlaying)
        PlaybackManager.playPause()
        assertTrue(PlaybackManager.playbackState.value.isPlaying)
        assertEquals(listOf("pause", "resume"), calls.filter { it == "pause" || it == "resume" })
    }

    @Test
    fun theEndOfTheQueueStopsWithoutRepeatAndWrapsWithIt() {
        PlaybackManager.playSong(queue[2], queue)
        awaitStarted(1)
        // Without repeat, the last song's end calls stop rather than play, so started stays at one
        // song.
        complete!!()
        assertTrue(calls.contains("stop"))
        assertFalse(PlaybackManager.playbackState.value.isPlaying)
        assertEquals(1, started.size)

        PlaybackManager.toggleRepeat()
        PlaybackManager.playSong(queue[2], queue)
        awaitStarted(2)
        complete!!()
        // With repeat on, the last song's end wraps to the first, and previous from the first
        // wraps to the last.
        assertEquals("repeat wraps to the first song", "one", awaitStarted(3).title)
        PlaybackManager.skipToPrevious()
        assertEquals("and back again to the last", "three", awaitStarted(4).title)
    }

    @Test
    fun shuffleKeepsTheCurrentSongAndPlaysEveryOtherOnce() {
        PlaybackManager.playSong(queue[1], queue)
        awaitStarted(1)
        // Shuffle is turned on after the start, so the playing song must stay current.
        PlaybackManager.toggleShuffle()
        assertTrue(PlaybackManager.playbackState.value.isShuffleOn)

        PlaybackManager.skipToNext()
        awaitStarted(2)
        PlaybackManager.skipToNext()
        awaitStarted(3)
        assertEquals(setOf("one", "two", "three"), started.map { it.title }.toSet())
        assertEquals("two", started.first().title)

        PlaybackManager.skipToNext()
        // After all three songs have played, next stops as it does at the end of a plain queue.
        assertTrue("the shuffled queue ends like the plain one", calls.contains("stop"))
    }
}
