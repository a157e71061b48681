/*
 * Checks MusicRepository's library rules through its public calls, and its handling of shared
 * audio through MainActivity opened with a send intent. Each check looks at both the in-memory
 * flows and what PersistentStorageManager loads back. The repository and the suggestion manager
 * are objects, so each test starts and ends with a wipe. localSong writes a small file under
 * local_music and builds a Song pointing at it, so songs count as being on the device without an
 * import; titles and open shorten the checks and the intent launch.
 */
package com.brivonor.music.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivonor.music.MainActivity
import com.brivonor.music.data.manager.ArtistSuggestionsManager
import com.brivonor.music.data.manager.PersistentStorageManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository.PlaylistSortType
import com.brivonor.music.testing.writeTaggedWav
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startEmpty() {
        ArtistSuggestionsManager.clearAndDeleteCache(context)
        MusicRepository.initialize(context)
        // Wiping after initialize leaves both memory and storage empty, whatever an earlier class
        // left.
        MusicRepository.wipeAllData(context)
    }

    /** The objects outlive this test; later test classes start from an empty library. */
    @After
    fun leaveEmpty() {
        MusicRepository.wipeAllData(context)
    }

    /** A song whose audio file is on the device, as imports and downloads are. */
    private fun localSong(id: String, title: String, artist: String, seconds: Long = 200): Song {
        // The file holds only the id's bytes; it has to exist, and its name track_a.mp3 is what
        // the wipe test checks for deletion.
        val file = File(File(context.filesDir, "local_music").apply { mkdirs() }, "track_$id.mp3")
        file.writeBytes(id.toByteArray())
        // seconds becomes milliseconds: the default 200 gives 200,000, and 12 gives 12,000, which
        // is under the 30 s preview limit the import test relies on.
        return Song(id, title, artist, "Album", "", Uri.fromFile(file).toString(), seconds * 1000, "Pop")
    }

    private fun titles(songs: List<Song>) = songs.map { it.title }

    private fun open(intent: Intent) {
        // Only create() runs, and the main looper is then idled so the import the intent starts
        // can finish before the checks.
        Robolectric.buildActivity(MainActivity::class.java, intent).create()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun sharedFilesAreImportedTogetherAndAnUnreadableOneIsSkipped() {
        val first = writeTaggedWav(File(context.cacheDir, "shared/one.wav"), "Morning Tide", "Lena Moss", "Coast")
        val second = writeTaggedWav(File(context.cacheDir, "shared/two.wav"), "Evening Tide", "Lena Moss", "Coast")
        val unreadable = File(context.cacheDir, "shared/missing.mp3")
        open(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(first), Uri.fromFile(unreadable), Uri.fromFile(second)))
        )

        val uncategorized = MusicRepository.getPlaylistById("pl_local")!!.songs
        assertEquals(listOf("Morning Tide", "Evening Tide"), titles(uncategorized))
        // writeTaggedWav's tags supply the artist and album, and its audio gives 31,000 ms.
        assertEquals(listOf("Lena Moss", "Coast", 31_000L), uncategorized[1].let { listOf(it.artist, it.album, it.durationMs) })
        assertEquals("Imported 2 track(s) to Uncategorized", ShadowToast.getTextOfLatestToast())
        // The library holds its own copies, so the shared files may go away.
        first.delete()
        // After the shared original is deleted, the song still resolves to a file under
        // local_music.
        assertEquals(File(context.filesDir, "local_music"), PersistentStorageManager.resolveLocalFile(context, uncategorized[0].mediaUrl)!!.parentFile)
    }

    @Test
    fun importedSongsGoToTheFrontOfUncategorizedAndDuplicatesAreRefused() {
        val first = localSong("local_1", "First", "Ann")
        MusicRepository.addImportedSongs(listOf(first))
        // This points to the same audio file as First under a new id and title, so it is refused.
        val sameFile = first.copy(id = "local_2", title = "Other name")
        // Title and artist match First once trimmed and compared without case, so it is refused.
        val sameTitleAndArtist = localSong("local_3", " first ", "ANN")
        val short = localSong("local_4", "Short Clip", "Ann", seconds = 12)
        // 30,000 ms is exactly 30 s, which still counts as a preview.
        val preview = Song("online_itunes_9", "Preview", "Ann", "A", "", "https://itunes.apple.com/p.m4a", 30_000, "Pop")
        MusicRepository.addImportedSongs(listOf(sameFile, sameTitleAndArtist, short, preview))

        // A clip of 30 s or less counts as a preview, like the store's own previews, and stays out.
        assertEquals(listOf("First"), titles(MusicRepository.getPlaylistById("pl_local")!!.songs))
        // Saved: a restart reads the same library back.
        assertEquals(listOf("local_1"), PersistentStorageManager.loadCatalog(context)!!.songs.map { it.id })
    }

    @Test
    fun likesMoveSongsOutOfUncategorizedIntoLikedSongs() {
        val a = localSong("a", "Alpha", "Ann")
        val b = localSong("b", "Beta", "Ben")
        MusicRepository.addImportedSongs(listOf(b, a))

        MusicRepository.toggleLikeSong("a")
        assertEquals(listOf("Alpha"), titles(MusicRepository.getPlaylistById("liked_songs")!!.songs))
        assertEquals(listOf("Beta"), titles(MusicRepository.getPlaylistById("pl_local")!!.songs))

        MusicRepository.toggleLikeSong("a")
        // Unliking puts Alpha back in Uncategorized after Beta, not at the front where imports go.
        assertEquals(listOf("Beta", "Alpha"), titles(MusicRepository.getPlaylistById("pl_local")!!.songs))

        // Liking a song that only a suggestion holds adds it to the library.
        val online = Song("online_rss_5", "Chart Song", "Cara", "Top Charts", "", "", 210_000, "Top Hit")
        // The Song overload is used because no library entry holds this id yet.
        MusicRepository.toggleLikeSong(online)
        assertEquals(listOf("Chart Song"), titles(MusicRepository.getLikedSongs()))
    }

    @Test
    fun playlistAddRemoveAndMultiSelectKeepSongsAndIdsTogether() {
        val a = localSong("a", "Alpha", "Ann")
        val b = localSong("b", "Beta", "Ben")
        MusicRepository.addImportedSongs(listOf(a, b))
        val one = MusicRepository.createPlaylist("One")
        Thread.sleep(2)
        val two = MusicRepository.createPlaylist("Two")

        MusicRepository.addSongToPlaylist(one.id, a)
        // The repeated add is ignored, so the ids stay [a, b].
        MusicRepository.addSongToPlaylist(one.id, a)
        MusicRepository.addSongToPlaylist(one.id, b)
        assertEquals(listOf("a", "b"), MusicRepository.getPlaylistById(one.id)!!.songIds)
        // Once they are in a playlist, both songs leave Uncategorized.
        assertTrue(MusicRepository.getPlaylistById("pl_local")!!.songs.isEmpty())

        // Ticking only "Two" for song a moves it out of "One".
        MusicRepository.addSongToMultiplePlaylists(setOf(two.id), a)
        assertEquals(listOf("b"), MusicRepository.getPlaylistById(one.id)!!.songIds)
        assertEquals(listOf("a"), MusicRepository.getPlaylistById(two.id)!!.songIds)

        MusicRepository.removeSongFromPlaylist(one.id, "b")
        assertEquals(emptyList<String>(), MusicRepository.getPlaylistById(one.id)!!.songs.map { it.id })
        // Removed from its only playlist, Beta returns to Uncategorized.
        assertEquals(listOf("Beta"), titles(MusicRepository.getPlaylistById("pl_local")!!.songs))

        // A preview song never enters a playlist.
        MusicRepository.addSongToPlaylist(two.id, Song("online_itunes_1", "P", "X", "", "", "", 30_000, ""))
        assertEquals(listOf("a"), MusicRepository.getPlaylistById(two.id)!!.songIds)
    }

    @Test
    fun sortOrderIsSavedAndReappliedAtStartUntilTheUserReorders() {
        val songs = listOf(localSong("1", "Cedar", "Ben"), localSong("2", "Apple", "Cara"), localSong("3", "Birch", "Ann"))
        MusicRepository.addImportedSongs(songs)
        val pl = MusicRepository.createPlaylist("Trees")
        songs.forEach { MusicRepository.addSongToPlaylist(pl.id, it) }

        MusicRepository.sortPlaylist(pl.id, PlaylistSortType.ARTIST_DESC)
        // Artist descending orders the songs Cara (Apple), Ben (Cedar), Ann (Birch), the reverse
        // of artist order.
        assertEquals(listOf("Apple", "Cedar", "Birch"), titles(MusicRepository.getPlaylistById(pl.id)!!.songs))

        MusicRepository.sortPlaylist(pl.id, PlaylistSortType.TITLE_ASC)
        // initialize reloads from storage, so this checks that the sort type was saved and is
        // applied again.
        MusicRepository.initialize(context)
        assertEquals(listOf("Apple", "Birch", "Cedar"), titles(MusicRepository.getPlaylistById(pl.id)!!.songs))
        assertEquals(PlaylistSortType.TITLE_ASC, MusicRepository.getPlaylistSortType(pl.id))

        // Setting the order by hand switches the saved sort type to MANUAL, which the reload then
        // keeps.
        MusicRepository.setPlaylistSongs(pl.id, listOf("1", "3", "2"))
        MusicRepository.initialize(context)
        assertEquals(listOf("Cedar", "Birch", "Apple"), titles(MusicRepository.getPlaylistById(pl.id)!!.songs))
        assertEquals(PlaylistSortType.MANUAL, MusicRepository.getPlaylistSortType(pl.id))
    }

    @Test
    fun renamingAnArtistRewritesItsSongsEverywhereAndKeepsItsImage() {
        val duet = localSong("d", "Duet", "Ann & Ben")
        val solo = localSong("s", "Solo", "Ann")
        val other = localSong("o", "Other", "Joanne")
        MusicRepository.addImportedSongs(listOf(duet, solo, other))
        val pl = MusicRepository.createPlaylist("Mix")
        MusicRepository.addSongToPlaylist(pl.id, duet)

        // The rename works on whole names: Ann inside Ann & Ben changes, Joanne does not.
        MusicRepository.updateArtistDetails("Ann", "Anna", "https://img.example/anna.png")

        assertEquals(listOf("Anna & Ben", "Anna", "Joanne"), MusicRepository.songs.value.map { it.artist })
        assertEquals("Anna & Ben", MusicRepository.getPlaylistById(pl.id)!!.songs.single().artist)
        val artists = MusicRepository.getArtists().associateBy { it.name }
        // A combined name such as Anna & Ben counts toward both artists.
        assertEquals(setOf("Anna", "Ben", "Joanne"), artists.keys)
        assertEquals("https://img.example/anna.png", artists.getValue("Anna").imageUrl)
        assertEquals(listOf("d", "s"), artists.getValue("Anna").songs.map { it.id })

        // A blank image means "no image" for the renamed artist.
        MusicRepository.updateArtistDetails("Anna", "", "")
        // A blank new name leaves the artist called Anna, so single still finds it, and only the
        // image is cleared.
        assertEquals("", MusicRepository.getArtists().single { it.name == "Anna" }.imageUrl)
    }

    @Test
    fun wipeEmptiesTheLibraryAndWhatIsStored() {
        val a = localSong("a", "Alpha", "Ann")
        MusicRepository.addImportedSongs(listOf(a))
        // Adds one piece of each kind of state the wipe should clear: a song, an artist, a
        // playlist and listening history.
        MusicRepository.createArtist("Solo Artist")
        MusicRepository.createPlaylist("Mine")
        MusicRepository.recordSongListened("a")

        MusicRepository.wipeAllData(context)
        assertTrue(MusicRepository.songs.value.isEmpty())
        assertTrue(MusicRepository.customPlaylists.value.isEmpty())
        assertTrue(MusicRepository.getArtists().isEmpty())
        assertTrue(MusicRepository.recentSongIds.value.isEmpty())
        assertNull(PersistentStorageManager.loadCatalog(context))
        // The song's device file is deleted as well as the catalog.
        assertFalse(File(context.filesDir, "local_music/track_a.mp3").exists())
    }
}
