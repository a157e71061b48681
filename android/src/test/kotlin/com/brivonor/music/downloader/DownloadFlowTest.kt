/*
 * Runs the download flow end to end under Robolectric with Compose UI tests. A track's download
 * request opens a WebView, which the BrowserWebView shadow stands in for by recording the loaded
 * URL and simulating in-page navigation; the test then selects a video, picks a quality and waits
 * for the toast that ends the run. Each test checks the result in the library, in the file's tags
 * and in what local_music holds. Compose composes on the AWT event thread here, so
 * composeThreadLooper gives that thread a Looper; setUp pushes it and tearDown pops it.
 */
package com.brivonor.music.downloader

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import com.brivonor.music.MainActivity
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.ui.components.PrivacyPolicyManager
import com.brivonor.stubs.server.StandInServer
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * The download flow as the app's root composes it: a track's download request opens the YouTube browser, a watch
 * page reached in it is selected, a quality is picked, and the pipeline runs against the stand-in services.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadFlowTest.BrowserWebView::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadFlowTest {

    /**
     * The host's WebView, which draws no page here: it keeps the URL it was sent to, and [navigateInPage] does what a
     * page's history.pushState does to a real one (the URL changes without a page load, and the client is told).
     */
    @Implements(WebView::class)
    class BrowserWebView : ShadowWebView() {
        /**
         * This is the WebView that this shadow belongs to; navigateInPage passes it to the client
         * callback.
         */
        @RealObject
        private lateinit var view: WebView
        /**
         * The page URL stays null until loadUrl is called and then follows both real loads and
         * in-page navigation.
         */
        private var pageUrl: String? = null

        @Implementation
        override fun loadUrl(url: String?) {
            // Calling super keeps ShadowWebView's lastLoadedUrl, which chooseInBrowser compares
            // with the expected search URL.
            super.loadUrl(url)
            pageUrl = url
            // A static reference lets the test find the shadow of a WebView the composables
            // create; setUp resets it to null so runUntil can wait for a new one.
            opened = this
        }

        @Implementation
        override fun getUrl(): String? = pageUrl

        fun navigateInPage(url: String) {
            pageUrl = url
            // The client is told through doUpdateVisitedHistory with isReload false, as it would
            // be after a pushState, and no page load happens.
            webViewClient.doUpdateVisitedHistory(view, url, false)
        }

        companion object {
            var opened: BrowserWebView? = null
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val musicDir = File(context.filesDir, "local_music")
    /**
     * The same view model is given to the composable and used by the test, so the test can start a
     * download and read uiState directly.
     */
    private val viewModel = MusicDownloadViewModel()
    /**
     * A set-up ComponentActivity is provided as LocalContext, because the composables need an
     * activity context rather than the application.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Compose for Desktop composes on the AWT event thread (which AWT may start anew); the app's composables make
     * WebViews and toasts there, which need the thread's Looper, as Android's main thread has.
     */
    private val composeThreadLooper = object : EventQueue() {
        override fun dispatchEvent(event: AWTEvent) {
            // Looper.prepare throws if the thread already has a Looper, so it is called only on
            // the first event each thread dispatches; a restarted AWT thread gets its own.
            if (Looper.myLooper() == null) Looper.prepare()
            super.dispatchEvent(event)
        }

        // EventQueue.pop is protected, so this public wrapper lets tearDown undo the push.
        fun remove() = pop()
    }

    @Before
    fun setUp() {
        StandInServer.startOnce()
        MusicRepository.initialize(context)
        MusicRepository.wipeAllData(context)
        BrowserWebView.opened = null
        // Pushing this queue makes every later AWT event pass through dispatchEvent, so the Looper
        // exists before any composable runs.
        Toolkit.getDefaultToolkit().systemEventQueue.push(composeThreadLooper)
    }

    @After
    fun tearDown() {
        composeThreadLooper.remove()
    }

    /**
     * The artwork URL is built from trackId; the album is only written into the file's tags.
     */
    private fun track(title: String, artist: String, album: String, trackId: Long) = PendingTrackMetadata(
        title, artist, album, "https://itunes.apple.com/artwork/$trackId/100x100bb.png"
    )

    /** Composes the download flow as the app's root does and hands it [track], as the full-screen player does. */
    private fun ComposeUiTest.startDownload(track: PendingTrackMetadata) {
        setContent {
            CompositionLocalProvider(LocalContext provides activity) {
                DownloadFlowContainer(viewModel = viewModel)
            }
        }
        // The request is made after setContent, so the composed container sees the state change
        // and opens the browser.
        viewModel.onItunesDownloadClicked(track)
        waitForIdle()
    }

    /** In the open browser, which searched for [artist] - [title], goes to [videoId]'s watch page, selects it and downloads at [quality]. */
    private fun ComposeUiTest.chooseInBrowser(artist: String, title: String, videoId: String, quality: String) {
        val browser = BrowserWebView.opened!!
        assertEquals(
            "https://m.youtube.com/results?search_query=" + Uri.encode("$artist - $title"),
            browser.lastLoadedUrl
        )
        // The "Select Video" control is not shown until a watch page has been reached.
        onNodeWithText("Select Video", useUnmergedTree = true).assertDoesNotExist()
        // The extra query parameter shows that selection does not depend on v being the only
        // parameter.
        browser.navigateInPage("https://m.youtube.com/watch?v=$videoId&pp=ygUQ")
        onNodeWithText("Select Video", useUnmergedTree = true).performClick()
        onNodeWithText(quality, substring = true).performClick()
        onNodeWithText("Save & Download").performClick()
    }

    /** Runs the main looper's tasks (the Transformer's run there) on this, the main thread, until [condition] holds. */
    private fun ComposeUiTest.runUntil(condition: () -> Boolean) {
        // The loop gives up after 40 s; check throws IllegalStateException with the message below.
        val deadline = System.currentTimeMillis() + 40_000
        while (true) {
            // The main looper is idled here because the pipeline posts its work there, and nothing
            // else runs that looper during a Compose test.
            shadowOf(Looper.getMainLooper()).idle()
            waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "The flow did not get there in time" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aPreviewDownloadedFromTheFullScreenPlayerIsFetchedAtTheChosenQualityTaggedAndImported() {
        PrivacyPolicyManager.setPrivacyAccepted(context, true)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runComposeUiTest {
            // The test composes the activity's own content lambda, so the real root UI is used
            // rather than DownloadFlowContainer alone.
            setContent { app.content!!() }
            // Over the library, a search result's preview plays; the mini player opens the full-screen player.
            onNodeWithText("Your Library").performClick()
            PlaybackManager.playSong(
                Song(
                    "online_1700000001", "Harbor Lights", "Nora Vale", "Tidewater",
                    "https://itunes.apple.com/artwork/1700000001/100x100bb.png",
                    "https://itunes.apple.com/preview/1700000001.wav", 30_000L, "Pop"
                )
            )
            runUntil { onAllNodesWithText("Harbor Lights").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Harbor Lights").performClick()
            // The semantics action invokes the button's click handler without a touch gesture.
            onNodeWithContentDescription("Download Track").performSemanticsAction(SemanticsActions.OnClick)
            runUntil { BrowserWebView.opened != null }
            chooseInBrowser("Nora Vale", "Harbor Lights", "Lk2mQ9vXa01", "Data saver")
            // Any toast ends the wait; the assertion below decides between success and failure.
            runUntil { ShadowToast.getTextOfLatestToast() != null }
        }

        assertEquals("Successfully downloaded & tagged: Nora Vale - Harbor Lights.m4a", ShadowToast.getTextOfLatestToast())
        val song = MusicRepository.songs.value.single { it.title == "Harbor Lights" }
        assertEquals("Nora Vale", song.artist)
        assertEquals("Downloaded Track", song.genre)
        // The 204 000 ms duration comes from the downloaded audio and replaces the 30 s of the
        // preview the song started from.
        assertEquals(204_000L, song.durationMs)
        val file = File(musicDir, "Nora Vale - Harbor Lights.m4a")
        assertEquals(Uri.fromFile(file).toString(), song.mediaUrl)
        // The cover art URL is a file URI pointing to a saved, non-empty image.
        assertTrue(File(Uri.parse(song.coverArtUrl).path!!).length() > 0)

        val audio = AudioFileIO.read(file)
        assertEquals("Harbor Lights", audio.tag.getFirst(FieldKey.TITLE))
        assertEquals("Nora Vale", audio.tag.getFirst(FieldKey.ARTIST))
        assertEquals("Tidewater", audio.tag.getFirst(FieldKey.ALBUM))
        assertNotNull(audio.tag.firstArtwork)
        // Data saver takes the lowest of the video's streams (48 and 128 kbps).
        assertTrue(audio.audioHeader.bitRateAsNumber < 100)
        // Only the final file stays: the raw download was remuxed and removed.
        assertEquals(listOf(file.name), musicDir.list()!!.toList())
    }

    @Test
    fun anMp3DownloadIsReencodedByFfmpegAndTagged() = runComposeUiTest {
        startDownload(track("Quiet Engine", "Nora Vale", "Night Shift", 1700000003))
        // Choosing the MP3 quality sends the audio through the re-encode step instead of the
        // remux.
        chooseInBrowser("Nora Vale", "Quiet Engine", "Lk2mQ9vXa03", "320 kbps MP3")
        runUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Successfully downloaded & tagged: Nora Vale - Quiet Engine.mp3", ShadowToast.getTextOfLatestToast())
        val file = File(musicDir, "Nora Vale - Quiet Engine.mp3")
        assertEquals(Uri.fromFile(file).toString(), MusicRepository.songs.value.single { it.title == "Quiet Engine" }.mediaUrl)
        val audio = AudioFileIO.read(file)
        assertEquals("Night Shift", audio.tag.getFirst(FieldKey.ALBUM))
        // The header's bit rate of 320 shows the file was encoded at the chosen quality.
        assertEquals(320L, audio.audioHeader.bitRateAsNumber)
        assertEquals(listOf(file.name), musicDir.list()!!.toList())
    }

    @Test
    fun aVideoWhoseStreamCannotBeHadShowsTheFailureToastAndImportsNothing() = runComposeUiTest {
        val before = MusicRepository.songs.value
        startDownload(track("Lost Tape", "Nobody", "None", 1700009999))
        chooseInBrowser("Nobody", "Lost Tape", "Zz9zZz9zZ99", "Best available")
        runUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Download Error: Video unavailable", ShadowToast.getTextOfLatestToast())
        // After the failure the view model returns to Idle, so a new download can start.
        assertEquals(DownloadUiState.Idle, viewModel.uiState.value)
        assertEquals(before, MusicRepository.songs.value)
        // local_music may not exist yet, in which case list returns null and orEmpty turns it into
        // an empty list.
        assertEquals(emptyList<String>(), musicDir.list()?.toList().orEmpty())
    }

    @Test
    fun cancelDuringTheDownloadStopsTheFlow() = runComposeUiTest {
        startDownload(track("Paper Skies", "Nora Vale", "Tidewater", 1700000002))
        chooseInBrowser("Nora Vale", "Paper Skies", "Lk2mQ9vXa02", "Data saver")
        // The download is done and the remux waits for the main looper, which nothing runs yet.
        waitUntil(timeoutMillis = 60_000) {
            onAllNodesWithText("Extracting audio stream (92%)...").fetchSemanticsNodes().isNotEmpty()
        }
        onNodeWithText("Cancel").performClick()

        // The stopped run removes its download and leaves nothing behind.
        runUntil { musicDir.list()!!.isEmpty() }
        // Remaining main-looper tasks and recompositions are run before the final state is read.
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        assertEquals(DownloadUiState.Idle, viewModel.uiState.value)
        assertTrue(MusicRepository.songs.value.none { it.title == "Paper Skies" })
        // A cancelled run shows no toast at all, neither success nor error.
        assertEquals(0, ShadowToast.shownToastCount())
        onNodeWithText("Downloading Track...").assertDoesNotExist()
    }
}
