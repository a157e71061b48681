/*
 * Runs the whole desktop app in a Compose UI test window, wrapped in BrivonorTheme, and drives it
 * as a user would: by text, content descriptions and scrolling. Class-level setup runs once.
 * Before each test the privacy policy is marked accepted, and PlaybackManager's stream handler is
 * replaced by one that records songs in played. MusicRepository keeps its content from one test to
 * the next, so the tests scroll to their own rows and check results by id or by waiting on
 * repository and playback state.
 */
package com.brivonor.music.shared

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.brivonor.music.shared.data.manager.ArtistSuggestionsManager
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.playback.PlaybackManager
import com.brivonor.music.shared.ui.BrivonorMainApp
import com.brivonor.music.shared.ui.components.PrivacyPolicyManager
import com.brivonor.music.shared.ui.theme.BrivonorTheme
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** The desktop jobs D1-D5, D7 and D8, driven through BrivonorMainApp on the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class DesktopAppTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun setUp() {
            TestEnvironment.setUp()
            DesktopSignIn.install()
        }
    }

    /**
     * JUnit creates a new instance for each test, so played starts empty every time; the
     * copy-on-write list lets the waitUntil checks read it while the handler appends.
     */
    private val played = CopyOnWriteArrayList<Song>()

    @Before
    fun startAccepted() {
        // d1 undoes this itself to reach the consent screen; every other test starts past it.
        PrivacyPolicyManager.setPrivacyAccepted(accepted = true)
        // The handler records only the song and ignores its other two arguments.
        PlaybackManager.playAudioStreamHandler = { song, _, _ -> played += song }
    }

    /**
     * Each call sets up a fresh composition of the app, so d1 can call it twice to see whether
     * consent survived.
     */
    private fun app(block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent { BrivonorTheme { BrivonorMainApp() } }
        block()
    }

    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) {
        // Polls until at least one node carries the text, matched exactly or as a substring; after
        // timeoutMs, 20 s by default, waitUntil fails the test.
        waitUntil(timeoutMillis = timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Brings a row of the screen's main list into view; other tests' playlists may push it below the window. */
    private fun ComposeUiTest.scrollTo(text: String) {
        // Picks the first node that can scroll to a child and has a vertical scroll range, meaning
        // a vertical list, and scrolls it until a node with that text exists.
        onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .onFirst().performScrollToNode(hasText(text))
    }

    @Test
    fun d1ConsentIsAskedOnceThenTheWindowShowsItsNavigation() {
        PrivacyPolicyManager.setPrivacyAccepted(accepted = false)
        app {
            onNodeWithText("Privacy Policy & Terms").assertExists()
            onNodeWithText("You can erase suggestions", substring = true).performScrollTo()
            onNodeWithText("Accept").performClick()
            onNodeWithText("Privacy Policy & Terms").assertDoesNotExist()
            for (tab in listOf("Home", "Search", "Your Library")) onNodeWithText(tab).assertExists()
        }
        // Consent is checked on the manager after the window closes, and then a second launch must
        // skip the policy screen.
        assertTrue(PrivacyPolicyManager.isPrivacyAccepted())
        app { onNodeWithText("Privacy Policy & Terms").assertDoesNotExist() }
    }

    @Test
    fun d2HomeShowsTheChartsArtistsAndMixesAndOpensAMix() {
        // The cache is cleared before launch, so Home does not start from what earlier tests left
        // in it.
        ArtistSuggestionsManager.clearAndDeleteCache()
        app {
            // Scrolls until the Made for You section is in view, then waits for the chart tile.
            onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Made for You"))
            awaitText("Global Top 50")
            onNodeWithText("Nora Vale").assertExists()
            onNodeWithText("Global Top 50").performClick()
            awaitText("Harbor Lights")
            onNodeWithText("Static Bloom").assertExists()
        }
    }

    @Test
    fun d3SearchFindsCatalogTracksAsYouTypeAndPlaysOne() {
        app {
            onNodeWithText("Search").performClick()
            // The text goes into the only editable field with no submit step, so the results must
            // appear from typing alone.
            onNode(hasSetTextAction()).performTextInput("Lucia Marin")
            awaitText("Noches de Sal")
            onNodeWithText("Noches de Sal").performClick()
            waitUntil(timeoutMillis = 10_000) { played.any { it.title == "Noches de Sal" } }
            // At least three queued songs shows that the search results became the queue, not just
            // the tapped song.
            assertTrue("the results are the queue", PlaybackManager.playbackState.value.queue.size >= 3)
        }
    }

    @Test
    fun d4LibraryCreatesAPlaylistThatOpens() {
        app {
            onNodeWithText("Your Library").performClick()
            onNodeWithContentDescription("Add").performClick()
            onNodeWithText("Create New Playlist").performClick()
            awaitText("Create")
            onNode(hasSetTextAction()).performTextInput("Night Drive")
            waitForIdle()
            onNodeWithText("Create").performClick()
            // Waits for the repository to hold the playlist before looking for its row.
            waitUntil(timeoutMillis = 10_000) { MusicRepository.customPlaylists.value.any { it.title == "Night Drive" } }
            scrollTo("Night Drive")
            onNodeWithText("Night Drive").performClick()
            onNodeWithContentDescription("Sort Songs").assertExists()
        }
    }

    @Test
    fun libraryPlaylistEditsAreSaved() {
        val playlist = MusicRepository.createPlaylist("Draft Name")
        app {
            onNodeWithText("Your Library").performClick()
            scrollTo("Draft Name")
            onNodeWithContentDescription("Edit Draft Name").performClick()
            val title = onNode(hasSetTextAction() and hasText("Title"))
            title.performTextClearance()
            title.performTextInput("Final Name")
            onNodeWithText("Save").performClick()
            awaitText("Final Name")
        }
        // Reads the playlist back by id, so the rename must have been saved, not only shown.
        assertEquals("Final Name", MusicRepository.getPlaylistById(playlist.id)!!.title)
    }

    @Test
    fun d5APlaylistSortsByTitleAndAnArtistPagePlaysItsSongs() {
        // The songs are made in the order Charlie, Alpha, Bravo, so a Title sort must rewrite the
        // stored order to Alpha, Bravo, Charlie, which the wait after the sort polls for.
        val songs = listOf("Charlie", "Alpha", "Bravo").map { title ->
            Song("local_d5_$title", title, "Page Band", "Pages", "", "https://media.example.net/$title.mp3", 200_000L, "Local Audio")
        }
        MusicRepository.addImportedSongs(songs)
        val playlist = MusicRepository.createPlaylist("Page Mix")
        MusicRepository.setPlaylistSongs(playlist.id, songs.map { it.id })
        app {
            onNodeWithText("Your Library").performClick()
            scrollTo("Page Mix")
            onNodeWithText("Page Mix").performClick()
            onNodeWithContentDescription("Sort Songs").performClick()
            onNodeWithText("Title").performClick()
            waitUntil(timeoutMillis = 5_000) { MusicRepository.getPlaylistById(playlist.id)!!.songs.map { it.title } == listOf("Alpha", "Bravo", "Charlie") }

            // Second half: back to the library, the Artists tab, then the page of the songs'
            // artist, Page Band.
            onNodeWithContentDescription("Back").performClick()
            onNodeWithText("Artists").performClick()
            scrollTo("Page Band")
            onNodeWithText("Page Band").performClick()
            awaitText("Alpha")
            onNodeWithContentDescription("Play").performClick()
            waitUntil(timeoutMillis = 10_000) { played.isNotEmpty() }
            // Compared as a set: the Play button must queue all three songs, in any order.
            assertEquals(setOf("Alpha", "Bravo", "Charlie"), PlaybackManager.playbackState.value.queue.map { it.title }.toSet())
        }
    }

    @Test
    fun anArtistOpenedFromTheLibraryCanBeRenamedThroughItsEditDialog() {
        MusicRepository.addImportedSongs(listOf(Song("local_d5_oasis", "Oasis Demo", "Dune Echo", "Demos", "", "", 200_000L, "Local Audio")))
        app {
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Artists").performClick()
            scrollTo("Dune Echo")
            onNodeWithText("Dune Echo").performClick()
            onNodeWithContentDescription("Edit Playlist").performClick()
            val name = onNode(hasSetTextAction() and hasText("Artist Name"))
            name.performTextClearance()
            name.performTextInput("Dune Echoes")
            onNodeWithText("DONE").performClick()
            waitForIdle()
        }
        // Renaming the artist in the dialog must rewrite the artist field of the song stored under
        // local_d5_oasis.
        assertEquals("Dune Echoes", MusicRepository.getSongById("local_d5_oasis")!!.artist)
    }

    @Test
    fun d7TheYouTubeBrowserResolvesASearchAndPlaysTheStream() {
        app {
            onNodeWithContentDescription("YouTube Stream").performClick()
            val field = onNode(hasSetTextAction())
            field.performTextClearance()
            field.performTextInput("Karim Sol Desert Radio")
            onNodeWithContentDescription("Resolve stream").performClick()
            awaitText("Stream resolved!", substring = true)
            // Searched in the unmerged tree, where the button label is a node of its own.
            onNodeWithText("Play Stream", useUnmergedTree = true).performClick()
            waitUntil(timeoutMillis = 10_000) { played.isNotEmpty() }
            // The played URL must contain "videoplayback", so the song that played came from the
            // resolved stream.
            assertTrue(played.last().mediaUrl.contains("videoplayback"))
        }
    }

    @Test
    fun d8SettingsBackUpLocallyAndToDriveAfterSignIn() {
        MusicRepository.addImportedSongs(listOf(Song("local_d8", "Kept", "Backup Band", "B", "", "", 200_000L, "Local Audio")))
        app {
            // onFirst keeps the click working even when more than one node carries the Settings
            // description.
            onAllNodesWithContentDescription("Settings").onFirst().performClick()
            onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Back Up Now"))
            // The local backup comes first; the Drive button is used only after Sign In.
            onNodeWithText("Back Up Now").performClick()
            awaitText("Cloud Backup Saved Successfully!")

            onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Sign In"))
            onNodeWithText("Sign In").performClick()
            onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Back Up to Drive"))
            onNodeWithText("Back Up to Drive").performClick()
            awaitText("Backup completed successfully!")
        }
        // The saved account email must end with the domain the test expects, which shows that
        // sign-in stored the account.
        assertTrue(CloudBackupManager.getSavedAccountEmail()!!.endsWith("@mail.example"))
    }
}
