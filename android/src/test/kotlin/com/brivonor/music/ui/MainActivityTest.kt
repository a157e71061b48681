/*
 * These UI tests run the whole app through MainActivity. Each test seeds MusicRepository directly
 * through importSong, createPlaylist or addSongToPlaylist, then opens the app with withApp. It
 * clicks through Compose semantics nodes and checks the repository, PlaybackManager,
 * CloudBackupManager and toast state. startEmpty gives the host network internet capability and
 * wipes the library and suggestion cache before every test, because these objects persist between
 * tests. Screens that load over the network are awaited with waitForText or waitUntil, and each
 * poll pumps the main looper so posted work can finish.
 */
package com.brivonor.music.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.runComposeUiTest
import com.brivonor.music.MainActivity
import com.brivonor.music.data.manager.ArtistSuggestionsManager
import com.brivonor.music.data.manager.CloudBackupManager
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.testing.writeTaggedWav
import com.brivonor.music.ui.components.PrivacyPolicyManager
import com.brivonor.music.ui.screens.onRefreshIntervalChanged
import com.brivonor.stubs.server.StandInServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The app's jobs from its start: MainActivity built by the host and the content it set composed.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    /**
     * The application context is shared by the repository, the managers and every activity the
     * tests build.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startEmpty() {
        StandInServer.startOnce()
        // The host's network reports internet access, as a connected device's does.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // newInstance starts with no capabilities, so internet is the only one the active network
        // reports.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        ArtistSuggestionsManager.clearAndDeleteCache(context)
        // The repository is bound to this context before it is wiped, matching the order the
        // playback tests use.
        MusicRepository.initialize(context)
        MusicRepository.wipeAllData(context)
    }

    /** A tagged audio file imported into the library, as a file opened with the app is. */
    private fun importSong(name: String, title: String, artist: String): Song {
        // The default length of 31 s is used here, so the imported song is not treated as a
        // preview and stays in the library.
        val file = writeTaggedWav(File(context.cacheDir, "$name.wav"), title, artist, "Album")
        // The !! fails the test at once if the import returns null.
        val song = LocalMusicManager.importAudioFile(context, Uri.fromFile(file))!!
        // The imported song is added to the repository here and also returned, so tests can use
        // its id for playlist, like and queue assertions.
        MusicRepository.addImportedSongs(listOf(song))
        return song
    }

    /** Starts MainActivity as the system would (with [intent]) and composes the content it set. */
    private fun withApp(intent: Intent? = null, acceptPrivacy: Boolean = true, block: ComposeUiTest.(MainActivity) -> Unit) {
        // Storing acceptance beforehand lets the test skip the consent screen. With acceptPrivacy
        // false, whatever acceptance is already stored applies.
        if (acceptPrivacy) PrivacyPolicyManager.setPrivacyAccepted(context, true)
        // setup() takes the activity through creation to resumed, so any intent handling has run
        // before its content is composed here.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            // The main looper is flushed once, so work posted during the first composition has run
            // before the test block starts.
            ShadowLooper.idleMainLooper()
            block(activity)
        }
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) {
        // Each poll runs the main looper before it queries, so network results posted to the main
        // thread can arrive; the test fails if the text is still absent after 30 s.
        waitUntil(timeoutMillis = 30_000) {
            ShadowLooper.idleMainLooper()
            onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun firstRunAsksConsentOnceThenNavigatesHomeSearchLibrary() {
        withApp(acceptPrivacy = false) {
            // Accept unlocks only once the policy has been read to its end.
            onNodeWithText("Accept").assertIsNotEnabled()
            // This finds the scroll container that holds the policy text and scrolls it 100_000
            // px, enough to reach the end in one action.
            onNode(hasScrollAction() and hasAnyDescendant(hasText("No ads, no tracking")))
                .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
            onNodeWithText("Accept").assertIsEnabled().performClick()
            onNodeWithText("Accept").assertDoesNotExist()
            assertTrue(PrivacyPolicyManager.isPrivacyAccepted(context))
            // The home screen is recognized by a text containing "Good".
            onNodeWithText("Good", substring = true).assertExists()

            // More than one node reads "Search", so the first one is clicked.
            onAllNodesWithText("Search").onFirst().performClick()
            onNodeWithText("Search Online Catalog").assertExists()
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Playlist • 0 songs", substring = true).assertExists()
        }
        // The second start stores nothing, so the missing consent screen depends on the acceptance
        // saved by the first run.
        withApp(acceptPrivacy = false) {
            onNodeWithText("Accept").assertDoesNotExist()
        }
    }

    @Test
    fun audioOpenedWithTheAppIsImportedIntoUncategorized() {
        val file = writeTaggedWav(File(context.cacheDir, "shared.wav"), "Shared Tune", "Ada Lane", "Gifts")
        // The intent carries a file URI with an audio/wav type, so the activity receives the file
        // at launch.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav")
        withApp(intent) {
            // The toast is checked before any click, because the import happens while the activity
            // is set up.
            assertEquals("Imported 1 track(s) to Uncategorized", ShadowToast.getTextOfLatestToast())
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Uncategorized").performClick()
            onNodeWithText("Shared Tune").assertExists()
        }
        // A rotation recreates the activity with the same intent: the file is not imported again.
        ShadowToast.reset()
        // After the reset, a new activity built with the intent shows one toast. The recreate that
        // follows must add none, so the count stays at 1.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().recreate()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun homeShowsMixesAndPopularArtistsFromTheLiveCharts() {
        withApp {
            // Both the mix title and a popular artist come from the network and are awaited
            // separately.
            waitForText("Global Top 50")
            waitForText("Nora Vale")
            onNodeWithText("Global Top 50").performClick()
            // The song title can appear in more than one node, so the first match is checked.
            onAllNodesWithText("Harbor Lights").onFirst().assertExists()
        }
    }

    @Test
    fun searchPlaysAResultAndDownloadsIt() {
        withApp {
            onAllNodesWithText("Search").onFirst().performClick()
            onNode(hasSetTextAction()).performTextInput("Nora Vale")
            waitForText("Harbor Lights")
            onNodeWithText("Harbor Lights").performClick()
            // The test polls until PlaybackManager reports the tapped result as the current song.
            waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); PlaybackManager.playbackState.value.currentSong?.title == "Harbor Lights" }
            // The mini player shows the song under the results.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Harbor Lights").fetchSemanticsNodes().size == 2 }

            // The first download button in the list is the one clicked.
            onAllNodesWithContentDescription("Download to Uncategorized").onFirst().performClick()
            waitUntil(timeoutMillis = 30_000) {
                // The comparison with == true treats a null toast as not yet finished, so the poll
                // keeps waiting instead of failing.
                ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.startsWith("Downloaded full song 'Harbor Lights'") == true
            }
            // What the store serves is its 30 s preview, which the library keeps out.
            assertFalse(MusicRepository.songs.value.any { it.title == "Harbor Lights" })
        }
    }

    @Test
    fun libraryCreatesAPlaylistAndAnArtist() {
        withApp {
            onNodeWithText("Your Library").performClick()
            onNodeWithContentDescription("Add").performClick()
            onNodeWithText("Create New Playlist").performClick()
            onNode(hasSetTextAction()).performTextInput("Road Trip")
            onNodeWithText("Create").performClick()
            // The check covers both the visible row and the repository's customPlaylists.
            onNodeWithText("Road Trip").assertExists()
            assertTrue(MusicRepository.customPlaylists.value.any { it.title == "Road Trip" })

            onNodeWithContentDescription("Add").performClick()
            onNodeWithText("Artist Creation").performClick()
            // The artist form has more than one text field; the first one is the name.
            onAllNodes(hasSetTextAction()).onFirst().performTextInput("Mira Sol")
            onNodeWithText("Create Artist").performClick()
            onNodeWithText("Artists").performClick()
            onNodeWithText("Mira Sol").assertExists()
        }
    }

    @Test
    fun playlistPageAddsSortsAndReordersSongs() {
        // The songs are imported in reverse title order, so sorting by title visibly changes their
        // order.
        importSong("b", "Beta Song", "Ada Lane")
        importSong("a", "Alpha Song", "Ben Cole")
        val roadSongs = MusicRepository.createPlaylist("Road Songs")
        withApp {
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Uncategorized").performClick()
            // Each song goes into the playlist through its row menu; a song in a playlist leaves Uncategorized.
            repeat(2) {
                // Each added song leaves Uncategorized, so on the second pass the first row menu
                // belongs to the remaining song.
                onAllNodesWithContentDescription("More options").onFirst().performClick()
                onNodeWithText("Add to another playlist").performClick()
                onNodeWithText("Road Songs").performClick()
                onNodeWithText("Done").performClick()
            }
            assertEquals(setOf("Beta Song", "Alpha Song"), MusicRepository.getPlaylistById(roadSongs.id)!!.songs.map { it.title }.toSet())
            onNodeWithContentDescription("Back").performClick()
            onNodeWithText("Road Songs").performClick()

            onNodeWithContentDescription("Sort Songs").performClick()
            onNodeWithText("Title").performClick()
            // The order is polled for up to 5 s until the playlist holds Alpha before Beta.
            waitUntil(timeoutMillis = 5_000) { MusicRepository.getPlaylistById(roadSongs.id)!!.songs.map { it.title } == listOf("Alpha Song", "Beta Song") }

            onNodeWithContentDescription("Edit Playlist").performClick()
            onNodeWithText("Edit Order").performClick()
            // Where the title appears in more than one node, the last one is selected.
            onAllNodesWithText("Beta Song").onLast().performClick()
            onNodeWithContentDescription("Move Up").performClick()
            // Save is restricted to a node whose ancestor also contains the track-order editor's
            // title, which keeps it apart from any other Save button.
            onNode(hasText("Save") and hasAnyAncestor(hasAnyDescendant(hasText("Edit Track Order", substring = true)))).performClick()
            assertEquals(listOf("Beta Song", "Alpha Song"), MusicRepository.getPlaylistById(roadSongs.id)!!.songs.map { it.title })
        }
    }

    @Test
    fun playlistPageFollowsLikesAllQueuesNextAndHides() {
        val alpha = importSong("qa", "Alpha Song", "Ada Lane")
        val beta = importSong("qb", "Beta Song", "Ben Cole")
        val gamma = importSong("qc", "Gamma Song", "Cy Dale")
        val roadSongs = MusicRepository.createPlaylist("Road Songs")
        // The playlist holds alpha, beta, gamma in that order, and the row indexes used below
        // follow it.
        listOf(alpha, beta, gamma).forEach { MusicRepository.addSongToPlaylist(roadSongs.id, it) }
        withApp {
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Road Songs").performClick()

            onNodeWithContentDescription("Follow Playlist").performClick()
            assertTrue(MusicRepository.isPlaylistFollowed(roadSongs.id))
            assertEquals("Added to Your Library", ShadowToast.getTextOfLatestToast())
            onNodeWithContentDescription("Follow Playlist").performClick()
            assertFalse(MusicRepository.isPlaylistFollowed(roadSongs.id))
            assertEquals("Removed from Your Library", ShadowToast.getTextOfLatestToast())

            // With one song liked, like-all likes the rest; once all are liked it unlikes them all.
            MusicRepository.toggleLikeSong(alpha.id)
            onNodeWithContentDescription("Like All Songs").performClick()
            assertEquals(setOf(alpha.id, beta.id, gamma.id), MusicRepository.getLikedSongs().map { it.id }.toSet())
            onNodeWithContentDescription("Like All Songs").performClick()
            assertTrue(MusicRepository.getLikedSongs().isEmpty())
            assertEquals("Removed from Your Library", ShadowToast.getTextOfLatestToast())

            // Add to queue puts the song right after the playing one.
            onNodeWithText("Alpha Song").performClick()
            waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); PlaybackManager.playbackState.value.currentSong?.id == alpha.id }
            // Index 2 is the third row, gamma. The expected queue alpha, gamma, beta has three
            // entries, so gamma appears once, right after the playing song, and not again at the
            // end.
            onAllNodesWithContentDescription("More options")[2].performClick()
            onNodeWithText("Add to queue").performClick()
            assertEquals(listOf(alpha.id, gamma.id, beta.id), PlaybackManager.playbackState.value.queue.map { it.id })

            // Hide takes the song out of the library, the playlist and the queue.
            onAllNodesWithContentDescription("More options")[1].performClick()
            onNodeWithText("Hide").performClick()
            assertEquals("Song hidden", ShadowToast.getTextOfLatestToast())
            assertFalse(MusicRepository.songs.value.any { it.id == beta.id })
            assertEquals(listOf(alpha.id, gamma.id), PlaybackManager.playbackState.value.queue.map { it.id })
            onNodeWithText("Beta Song").assertDoesNotExist()
            // The player outlives this test; a local song left current would be faded out as
            // deleted once a later test empties the library.
            PlaybackManager.clearPlaybackState()
        }
    }

    @Test
    fun artistPageOpensAndExpandsWithOnlineSongs() {
        // One local song by the artist is under the four-song threshold, so opening the page
        // triggers a fetch.
        importSong("n", "Harbor Lights", "Nora Vale")
        withApp {
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Artists").performClick()
            waitForText("Nora Vale")
            onNodeWithText("Nora Vale").performClick()
            // Fewer than four songs: the page fetches more of the artist's songs once.
            waitForText("Paper Skies")
            assertTrue(ArtistSuggestionsManager.hasBeenExpanded("Nora Vale"))
        }
    }

    @Test
    fun settingsTogglesEraseSuggestionsAndWipeData() {
        importSong("w", "Keep Me", "Ada Lane")
        withApp {
            onNodeWithContentDescription("Settings").performClick()
            onNodeWithText("Crossfade Playback").assertExists()
            // The value is read before the toggle, so the check holds whichever crossfade setting
            // persisted from earlier.
            val crossfadeBefore = CloudBackupManager.crossfadeEnabledFlow.value
            // The first toggleable on the settings screen is the crossfade switch.
            onAllNodes(isToggleable()).onFirst().performClick()
            assertEquals(!crossfadeBefore, CloudBackupManager.crossfadeEnabledFlow.value)

            // The list is scrolled until the item is composed, since the button is only clicked
            // once it can be found.
            onNode(hasScrollAction()).performScrollToNode(hasText("Erase Saved Suggestions"))
            onNodeWithText("Erase Saved Suggestions").performClick()
            waitForText("Confirm Erase")
            onNodeWithText("Confirm Erase").performClick()
            onNodeWithText("Confirm Erase").assertDoesNotExist()

            onNode(hasScrollAction()).performScrollToNode(hasText("Wipe"))
            onNodeWithText("Wipe").performClick()
            waitForText("Wipe Data")
            onNodeWithText("Wipe Data").performClick()
            // The wipe is polled until the song list is empty, pumping the looper on each try.
            waitUntil(timeoutMillis = 10_000) { ShadowLooper.idleMainLooper(); MusicRepository.songs.value.isEmpty() }
            // The wipe also leaves auto sync off.
            assertFalse(CloudBackupManager.autoSyncEnabledFlow.value)

            // The equalizer and export sections are in the list, and the policy reads again.
            onNode(hasScrollAction()).performScrollToNode(hasText("Aesthetic Audio Equalizer"))
            onNode(hasScrollAction()).performScrollToNode(hasText("Export Playlists"))
            onNode(hasScrollAction()).performScrollToNode(hasText("Privacy Policy & Terms"))
            onNodeWithText("Privacy Policy & Terms").performClick()
            waitForText("No ads, no tracking")
        }
        // The refresh-interval slider's 6 h stop hands on a value just under 6.
        onRefreshIntervalChanged(context, 5.9999995f)
        // Truncating 5.9999995 to Int would give 5, so expecting 6 shows the hours are rounded.
        assertEquals(6, CloudBackupManager.getSuggestionsRefreshIntervalHours(context))
    }

    @Test
    fun renamingAnArtistRenamesItsSongsOnce() {
        importSong("r", "Night Drive", "Nora")
        withApp {
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Artists").performClick()
            waitForText("Nora")
            onNodeWithText("Nora").performClick()
            onNodeWithContentDescription("Edit Playlist").performClick()
            // The first text field holds the artist name; replacing the text avoids appending to
            // the old name.
            onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Nora Lane")
            onNodeWithText("Save").performClick()
            // The new name contains the old one, so a second rename would make "Nora Lane Lane".
            assertEquals(listOf("Nora Lane"), MusicRepository.songs.value.map { it.artist })
            // The old artist's page is gone, so the app returns to the library, which lists the new name.
            waitForText("Nora Lane")
            // The old name no longer matches any node exactly.
            onNodeWithText("Nora").assertDoesNotExist()
        }
    }

    @Test
    fun turningOffSuggestionsAsksFirstAndCancelKeepsThemOn() {
        withApp {
            onNodeWithContentDescription("Settings").performClick()
            // The second toggleable is the online suggestions switch; clicking it opens a
            // confirmation instead of switching at once.
            onAllNodes(isToggleable())[1].performClick()
            onNodeWithText("Turn Off Online Suggestions?").assertExists()
            // The turn-off button's label starts with "Turn Off (" and is disabled when the dialog
            // first opens.
            onNodeWithText("Turn Off (", substring = true).assertIsNotEnabled()
            onNodeWithText("Cancel").performClick()
            onNodeWithText("Turn Off Online Suggestions?").assertDoesNotExist()
            // Cancel leaves the setting on.
            assertTrue(CloudBackupManager.onlineSuggestionsEnabledFlow.value)

            onAllNodes(isToggleable())[1].performClick()
            // On the second attempt the confirm button can take up to 30 s to appear.
            waitForText("Confirm Turn Off")
            onNodeWithText("Confirm Turn Off").performClick()
            assertFalse(CloudBackupManager.onlineSuggestionsEnabledFlow.value)
        }
    }

    @Test
    fun librarySearchFiltersPlaylistsAndArtists() {
        MusicRepository.createPlaylist("Road Trip")
        MusicRepository.createPlaylist("Chill Evening")
        importSong("u", "Lost Tape", "Unknown Artist")
        withApp {
            onNodeWithText("Your Library").performClick()
            onNodeWithText("Artists").performClick()
            // Unknown Artist is left out of the list until a query names it.
            onNodeWithText("Unknown Artist").assertDoesNotExist()
            onAllNodesWithText("Playlists").onFirst().performClick()
            onAllNodesWithContentDescription("Search").onFirst().performClick()
            // The lowercase query still finds "Road Trip", so playlist filtering ignores case.
            onNode(hasSetTextAction()).performTextInput("road")
            onNodeWithText("Road Trip").assertExists()
            onNodeWithText("Chill Evening").assertDoesNotExist()
            onNodeWithText("Artists").performClick()
            // The same query field now filters the Artists tab, and a lowercase query is enough to
            // bring the hidden artist into the list.
            onNode(hasSetTextAction()).performTextReplacement("unknown")
            onNodeWithText("Unknown Artist").assertExists()
        }
    }
}
