/*
 * Exercises PersistentStorageManager directly on the Robolectric app's files directory, with no
 * repository involved. One test saves a catalog and reads it back, checking that a local file
 * whose stored path no longer exists is found again by its file name in local_music. Another shows
 * that a malformed catalog loads as null. The last shows that orphan cleanup removes only music
 * and album-art files nothing references, and removes nothing when given an empty song list.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.net.Uri
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentStorageManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a test song with no cover art, a 180 s duration and a fixed artist, album and genre;
     * only the id, media URL and title vary.
     */
    private fun song(id: String, mediaUrl: String, title: String = "Song $id") =
        Song(id, title, "Artist", "Album", "", mediaUrl, 180_000L, "Pop")

    @Test
    fun catalogRoundTripsAndRelocatesMovedFilesByName() {
        val musicDir = File(context.filesDir, "local_music").apply { mkdirs() }
        File(musicDir, "My Track.mp3").writeBytes(byteArrayOf(1, 2, 3))
        // The stored path points to a folder that does not exist, but a file with the decoded name
        // "My Track.mp3" does exist in local_music, so loading should rewrite this URL to that
        // file.
        val moved = song("s1", "file:///old/device/path/My%20Track.mp3")
        val remote = song("s2", "https://example.org/stream.mp3")
        // The playlist lists the moved song twice and passes no songIds, which exercises how
        // loading derives ids from the attached songs.
        val playlist = Playlist("p1", "Mine", "", "", songs = listOf(moved, remote, moved))

        PersistentStorageManager.saveCatalog(
            context, listOf(moved, remote), listOf(playlist), setOf("Artist"), mapOf("Artist" to "https://img"),
            recentSongIds = listOf("s2")
        )
        val loaded = PersistentStorageManager.loadCatalog(context)!!

        // The relocated URL is the file URI that Uri.fromFile gives for the local_music copy; the
        // remote song's URL comes back unchanged.
        assertEquals(Uri.fromFile(File(musicDir, "My Track.mp3")).toString(), loaded.songs[0].mediaUrl)
        assertEquals(remote.mediaUrl, loaded.songs[1].mediaUrl)
        // songIds fall back to the attached songs' ids, without repeats.
        assertEquals(listOf("s1", "s2"), loaded.playlists.single().songIds)
        assertEquals(listOf("s1", "s2"), loaded.playlists.single().songs.map { it.id })
        assertEquals(setOf("Artist"), loaded.createdArtists)
        assertEquals(listOf("s2"), loaded.recentSongIds)
    }

    @Test
    fun catalogWithASongMissingARequiredFieldDoesNotLoad() {
        // A catalog whose only song lacks most fields makes the whole load return null, rather
        // than loading a library without that song.
        File(context.filesDir, "persistent_catalog.json").writeText("""{"songs":[{"id":"x","title":"t"}]}""")
        assertNull(PersistentStorageManager.loadCatalog(context))
    }

    @Test
    fun cleanupDeletesOnlyUnreferencedMediaAndNeverEmptiesTheLibraryForAnEmptySongList() {
        val musicDir = File(context.filesDir, "local_music").apply { mkdirs() }
        val artDir = File(context.filesDir, "album_art").apply { mkdirs() }
        val kept = File(musicDir, "Kept Song.mp3").apply { writeBytes(byteArrayOf(1)) }
        val orphan = File(musicDir, "orphan.mp3").apply { writeBytes(byteArrayOf(1)) }
        val keptArt = File(artDir, "art_s1.png").apply { writeBytes(byteArrayOf(1)) }
        val orphanArt = File(artDir, "stale.png").apply { writeBytes(byteArrayOf(1)) }

        // An empty song list is treated as "nothing to judge by", so even the unreferenced
        // orphan.mp3 survives this call.
        PersistentStorageManager.cleanupOrphanedMediaFiles(context, emptyList(), emptyList(), emptyMap())
        assertTrue(orphan.exists())

        // The kept file is referenced through a percent-encoded file URL, so cleanup must decode
        // "Kept%20Song.mp3" to match "Kept Song.mp3".
        PersistentStorageManager.cleanupOrphanedMediaFiles(
            context, listOf(song("s1", "file://" + musicDir.absolutePath + "/Kept%20Song.mp3")), emptyList(), emptyMap()
        )
        assertTrue(kept.exists())
        assertFalse(orphan.exists())
        // Album art survives when its name matches a referenced song's id, as art_s1.png does for
        // s1; stale.png matches none and is deleted.
        assertTrue(keptArt.exists())
        assertFalse(orphanArt.exists())
    }
}
