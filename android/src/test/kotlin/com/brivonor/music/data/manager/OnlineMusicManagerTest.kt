/*
 * Checks OnlineMusicManager and ArtistSuggestionsManager under Robolectric against what
 * StandInServer.startOnce serves. The tests cover search results, the chart-built mixes and
 * suggested artists, and the download of a search result. MusicRepository and the suggestions
 * cache are singletons that outlive each test, so every test begins and ends with an empty library
 * and a cleared cache. Calls that may post toasts go through offMain, which keeps the main looper
 * running while the call works on another thread.
 */
package com.brivonor.music.data.manager

import android.content.Context
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.stubs.server.StandInServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Conscrypt is turned off, so Robolectric's HTTPS requests go through the JVM's own TLS provider.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class OnlineMusicManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startEmpty() {
        // The order matters: initialize loads whatever catalog is stored, and wipeAllData then
        // empties both memory and storage, so each test sees an empty library.
        StandInServer.startOnce()
        ArtistSuggestionsManager.clearAndDeleteCache(context)
        MusicRepository.initialize(context)
        MusicRepository.wipeAllData(context)
    }

    /** The objects outlive this test; later test classes start from an empty library. */
    @After
    fun leaveEmpty() {
        MusicRepository.wipeAllData(context)
    }

    /** Runs [block] off the main thread while the main looper delivers what it posts there (toasts). */
    private fun <T> offMain(block: suspend () -> T): T {
        // The block runs on the IO dispatcher, so this thread is free to pump the main looper
        // while the block waits on work it posted there.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // The looper is idled every 5 ms until the deferred completes; without this, a toast or
        // other main-thread post from the block would never run.
        while (!result.isCompleted) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // One more idle delivers anything the block posted just before it finished.
        ShadowLooper.idleMainLooper()
        // The deferred is already complete, so await returns at once, and it rethrows any
        // exception the block threw.
        return runBlocking { result.await() }
    }

    @Test
    fun searchReturnsTheCatalogsTracksByArtist() = runBlocking {
        val batches = mutableListOf<Int>()
        // The callback is handed each batch as it arrives; only each batch's size is kept.
        val tracks = OnlineMusicManager.searchOnlineTracks("Nora Vale") { batches.add(it.size) }

        val titles = tracks.map { it.title }
        assertTrue(titles.containsAll(listOf("Harbor Lights", "Paper Skies", "Quiet Engine")))
        assertTrue(tracks.all { it.artist.contains("Nora Vale") && it.id.startsWith("online_itunes_") })
        assertTrue(tracks.first().downloadUrl.startsWith("https://itunes.apple.com/"))
        // No title twice, though two search terms return the same songs.
        assertEquals(titles.distinct(), titles)
        // The last batch reported holds as many tracks as the returned list.
        assertEquals(tracks.size, batches.last())
    }

    @Test
    fun popularArtistsAndMixesComeFromTheCharts() {
        // This runs through offMain so that anything the fetch posts to the main looper is
        // delivered before the state flows are read.
        offMain { ArtistSuggestionsManager.fetchFreshLiveSuggestions(context) }

        val mixes = ArtistSuggestionsManager.featuredMixesState.value
        assertEquals("Global Top 50", mixes.first().title)
        assertEquals("Harbor Lights", mixes.first().songs.first().title)
        assertEquals("Brivonor Mix", mixes.first().creator)
        assertTrue(mixes.any { it.title == "Lebanese & Middle East Mix" && it.songs.first().title == "Desert Radio" })

        val artists = ArtistSuggestionsManager.suggestedArtistsState.value
        // Suggested artists are keyed by the artist's name in lower case.
        val nora = artists.getValue("nora vale")
        assertTrue(nora.id.startsWith("popular_"))
        // The chart gives Nora Vale two songs; the artist search tops her up with the third.
        assertTrue(nora.songs.map { it.title }.containsAll(listOf("Harbor Lights", "Paper Skies", "Quiet Engine")))
        // After a fresh fetch, the stored cache counts as valid for an age limit of 24.
        assertTrue(ArtistSuggestionsManager.hasValidCache(context, 24))
    }

    @Test
    fun aStorePreviewDownloadedFromSearchStaysOutOfTheLibrary() {
        // The search result is picked by its title, so extra results from the same query do not
        // matter.
        val track = offMain { OnlineMusicManager.searchOnlineTracks("Harbor Lights") }.first { it.title == "Harbor Lights" }

        // A search result's download is the store's 30 s preview: the file and its cover are fetched, but a preview
        // never joins the library.
        val song = offMain { OnlineMusicManager.downloadDirectAudioStream(context, track) }!!
        assertTrue(PersistentStorageManager.resolveLocalFile(context, song.mediaUrl)!!.length() > 0)
        assertTrue(File(context.filesDir, "album_art/art_${song.id}.jpg").length() > 0)
        assertTrue(MusicRepository.isTrialSong(song))
        assertTrue(MusicRepository.songs.value.isEmpty())
    }

    @Test
    fun aTrackWithoutAudioFailsWithAToastAndAddsNothing() {
        // Only entries whose id starts with online_rss_ are chart entries; they carry no audio
        // URL, so downloading one must fail.
        val chartEntry = offMain { OnlineMusicManager.searchOnlineTracks("Top France") }.first { it.id.startsWith("online_rss_") }

        // A failed download returns null instead of throwing, and it adds nothing to the library.
        assertEquals(null, offMain { OnlineMusicManager.downloadDirectAudioStream(context, chartEntry) })
        assertTrue(MusicRepository.songs.value.isEmpty())
        assertEquals("Download failed: Audio stream URL is blank.", ShadowToast.getTextOfLatestToast())
    }
}
