/*
 * Exercises the desktop data layer through its singleton managers and repository: online search
 * and chart suggestions, stream URL resolution, catalog persistence, playlist and artist rules,
 * file import, the refresh-interval setting, custom covers, and a Drive backup and restore round
 * trip. All tests share one environment that is prepared once for the class. State left by one
 * test stays visible to the next, so each test uses its own song and playlist ids. Assertions name
 * the fixed catalog and chart data that the environment's online services return. Audio fixtures
 * are either generated with ffmpeg or written as raw bytes.
 */
package com.brivonor.music.shared

import com.brivonor.music.shared.data.manager.ArtistSuggestionsManager
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.data.manager.GoogleDriveSyncEngine
import com.brivonor.music.shared.data.manager.LocalMusicManager
import com.brivonor.music.shared.data.manager.OnlineMusicManager
import com.brivonor.music.shared.data.manager.PersistentStorageManager
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.screens.onRefreshIntervalChanged
import com.brivonor.stubs.signin.GoogleSignInStandIn
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The desktop's data layer through its own objects, on temp storage and the online-services stand-ins. */
class DesktopDataLayerTest {

    /**
     * JUnit 4 needs a static BeforeClass method, and JvmStatic makes this companion function one,
     * so the environment is set up once before any test runs.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun setUp() = TestEnvironment.setUp()
    }

    /**
     * Builds songs with a fixed album, a 200-second duration and empty cover and media URLs, so
     * tests about titles, artists and order do not depend on any media.
     */
    private fun localSong(id: String, title: String, artist: String) = Song(
        id = id, title = title, artist = artist, album = "Tests", coverArtUrl = "",
        mediaUrl = "", durationMs = 200_000L, genre = "Local Audio"
    )

    @Test
    fun onlineSearchFindsCatalogTracksForATermAndNoneForAnEmptyQuery() = runBlocking {
        // Records the size of each live batch given to the callback, so the test can check that
        // the last batch matches the returned list.
        val batches = mutableListOf<Int>()
        val tracks = OnlineMusicManager.searchOnlineTracks("Nora Vale") { batches += it.size }

        // Only this artist's titles are compared, and as a set, so extra matches and result order
        // do not matter.
        assertEquals(setOf("Harbor Lights", "Paper Skies", "Quiet Engine"), tracks.filter { it.artist == "Nora Vale" }.map { it.title }.toSet())
        assertTrue(tracks.all { it.streamUrl.startsWith("https://itunes.apple.com/preview/") })
        assertTrue("the live batches grow to the final list", batches.isNotEmpty() && batches.last() == tracks.size)
        // A whitespace-only query must return an empty list.
        assertTrue(OnlineMusicManager.searchOnlineTracks("   ").isEmpty())
    }

    @Test
    fun homePopularArtistsAndFeaturedMixesComeFromTheCharts() = runBlocking {
        // Fills the suggestion and mix state flows read below. Artists are keyed by lowercase
        // name, as the lookup on the next lines expects.
        ArtistSuggestionsManager.fetchFreshLiveSuggestions()

        val artists = ArtistSuggestionsManager.suggestedArtistsState.value
        val nora = artists["nora vale"]
        assertNotNull("the US chart's top artist is suggested", nora)
        assertTrue(nora!!.id.startsWith("popular_"))
        // The chart holds two of her songs; the top-up adds the third from the store's search.
        assertEquals(setOf("Harbor Lights", "Paper Skies", "Quiet Engine"), nora.songs.map { it.title }.toSet())
        assertFalse("Various Artists is never an artist", artists.keys.any { it.contains("various") })

        val mixes = ArtistSuggestionsManager.featuredMixesState.value
        // mix_live_0 is the first live mix. The repository must also resolve the same id as a
        // playlist holding the same songs.
        val global = mixes.first { it.id == "mix_live_0" }
        assertEquals("Global Top 50", global.title)
        assertEquals("Harbor Lights", global.songs.first().title)
        assertEquals("mixes can be opened by id", global.songs, MusicRepository.getPlaylistById("mix_live_0")?.songs)
        // Right after a fresh fetch, the cache counts as valid for a 24-hour limit.
        assertTrue(ArtistSuggestionsManager.hasValidCache(24))
    }

    @Test
    fun anOnlineSongsStreamUrlResolvesToPlayableAudio() = runBlocking {
        // The positional arguments are id, title, artist, album, cover URL, media URL, duration
        // and genre. With no media URL, the https result must come from a lookup.
        val song = Song("online_rss_1700000004", "Desert Radio", "Karim Sol", "Top Charts", "", "", 210_000L, "Top Hit")
        val url = OnlineMusicManager.resolveStreamUrlForSong(song)

        assertTrue("a full stream, not a store preview: $url", url.startsWith("https://") && !url.contains("itunes"))
        val connection = URI(url).toURL().openConnection()
        // Reads the first 12 bytes. In ISO base media files, bytes 4 to 7 hold the box type ftyp,
        // so this shows that the response is audio in that container and not some other page.
        val head = connection.getInputStream().use { it.readNBytes(12) }
        assertEquals("ftyp", String(head, 4, 4))

        // A local file wins over any network lookup.
        val file = File(TestEnvironment.home, "local.mp3").apply { writeBytes(ByteArray(64) { 1 }) }
        val local = Song("local_file", "Local", "Me", "", "", file.absolutePath, 200_000L, "Local Audio")
        assertEquals(file.toURI().toString(), OnlineMusicManager.resolveStreamUrlForSong(local))
    }

    @Test
    fun theCatalogSurvivesASaveAndLoad() {
        val song = localSong("local_saved_song", "Saved Song", "Saver")
        MusicRepository.addImportedSongs(listOf(song))
        val playlist = MusicRepository.createPlaylist("Saved Playlist", "kept on disk")
        MusicRepository.addSongToPlaylist(playlist.id, song)
        MusicRepository.toggleLikeSong(song)
        // There is no explicit save call, so each of these changes must be persisted by the
        // repository itself before loadCatalog reads from disk.
        MusicRepository.sortPlaylist(playlist.id, MusicRepository.PlaylistSortType.TITLE_DESC)

        // The !! fails the test if the load returns null.
        val loaded = PersistentStorageManager.loadCatalog()!!
        assertTrue(loaded.songs.single { it.id == song.id }.isLiked)
        val loadedPlaylist = loaded.playlists.single { it.id == playlist.id }
        assertEquals("Saved Playlist", loadedPlaylist.title)
        assertEquals(listOf(song.id), loadedPlaylist.songIds)
        // Sort types are stored per playlist id as the enum constant's name.
        assertEquals("TITLE_DESC", loaded.playlistSortTypes[playlist.id])
    }

    @Test
    fun playlistRulesSortReorderAndLikedSongs() {
        // Title order and artist order differ, because Alpha's artist is Yan. A title sort gives
        // Alpha, Bravo, Charlie, and an artist sort gives Charlie, Alpha, Bravo, so each assertion
        // can tell the two sorts apart.
        val songs = listOf(localSong("local_rule_b", "Bravo", "Zed"), localSong("local_rule_a", "Alpha", "Yan"), localSong("local_rule_c", "Charlie", "Xia"))
        MusicRepository.addImportedSongs(songs)
        val playlist = MusicRepository.createPlaylist("Rules")
        MusicRepository.setPlaylistSongs(playlist.id, songs.map { it.id })

        MusicRepository.sortPlaylist(playlist.id, MusicRepository.PlaylistSortType.TITLE_ASC)
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), MusicRepository.getPlaylistById(playlist.id)!!.songs.map { it.title })
        MusicRepository.sortPlaylist(playlist.id, MusicRepository.PlaylistSortType.ARTIST_ASC)
        assertEquals(listOf("Xia", "Yan", "Zed"), MusicRepository.getPlaylistById(playlist.id)!!.songs.map { it.artist })

        // After the artist sort the order is Charlie, Alpha, Bravo, and swapping positions 0 and 2
        // gives Bravo, Alpha, Charlie.
        MusicRepository.swapPlaylistSongs(playlist.id, 0, 2)
        assertEquals(listOf("Bravo", "Alpha", "Charlie"), MusicRepository.getPlaylistById(playlist.id)!!.songs.map { it.title })
        // An index out of range changes nothing.
        MusicRepository.swapPlaylistSongs(playlist.id, 0, 9)
        assertEquals(listOf("Bravo", "Alpha", "Charlie"), MusicRepository.getPlaylistById(playlist.id)!!.songs.map { it.title })

        MusicRepository.removeSongFromPlaylist(playlist.id, "local_rule_a")
        assertEquals(listOf("Bravo", "Charlie"), MusicRepository.getPlaylistById(playlist.id)!!.songs.map { it.title })

        // toggleLikeSong is called once with an id and once with a Song, and both forms must add
        // or remove the id in the liked_songs playlist.
        MusicRepository.toggleLikeSong("local_rule_c")
        assertTrue(MusicRepository.getPlaylistById("liked_songs")!!.songIds.contains("local_rule_c"))
        MusicRepository.toggleLikeSong(MusicRepository.getSongById("local_rule_c")!!)
        assertFalse(MusicRepository.getPlaylistById("liked_songs")!!.songIds.contains("local_rule_c"))

        MusicRepository.deletePlaylist(playlist.id)
        // Once the playlist is deleted, its id resolves to null.
        assertEquals(null, MusicRepository.getPlaylistById(playlist.id))
    }

    @Test
    fun artistRulesCreateWithSongsRenameAndDelete() {
        // The & in the tag is split into separate names when the custom artist is added, so the
        // song's artist becomes a comma list that ends with the new artist.
        MusicRepository.addImportedSongs(listOf(localSong("local_artist_song", "Tagged", "Solo Singer & Guest")))
        MusicRepository.createCustomArtist("Studio Crew", "", setOf("local_artist_song"))
        assertEquals("Solo Singer, Guest, Studio Crew", MusicRepository.getSongById("local_artist_song")!!.artist)
        // The test polls the flow instead of asserting at once, because the new artist may not be
        // listed yet.
        awaitUntil(message = "the artists flow to list the new artist") {
            MusicRepository.artistsFlow.value.any { it.name == "Studio Crew" && it.songs.any { s -> s.id == "local_artist_song" } }
        }
        // An artist's id resolves as a playlist that lists its songs.
        val page = MusicRepository.getPlaylistById(MusicRepository.getArtists().first { it.name == "Studio Crew" }.id)
        assertEquals(listOf("local_artist_song"), page!!.songIds)

        // Deleting the artist removes only that name from the song's comma list.
        MusicRepository.deleteArtist("Studio Crew")
        assertEquals("Solo Singer, Guest", MusicRepository.getSongById("local_artist_song")!!.artist)
        assertFalse(MusicRepository.getArtists().any { it.name == "Studio Crew" })

        // A rename rewrites the whole name only, not another artist's name that holds it.
        MusicRepository.addImportedSongs(listOf(localSong("local_band_song", "Lobby", "Guesthouse Band")))
        MusicRepository.updateArtistDetails("Guest", "Guest Star", "")
        assertEquals("Solo Singer, Guest Star", MusicRepository.getSongById("local_artist_song")!!.artist)
        assertEquals("Guesthouse Band", MusicRepository.getSongById("local_band_song")!!.artist)
    }

    /** Writes [seconds] of silence to [file] with Debian's ffmpeg, with the given tags (field to value). */
    private fun silentAudio(file: File, seconds: Int, vararg tags: Pair<String, String>): File {
        // Uses ffmpeg's lavfi anullsrc source for silent mono audio at 8000 Hz, cut to the given
        // seconds. -y overwrites an existing output, and each tag becomes a -metadata field=value
        // pair. The container follows the output file's extension.
        val command = listOf("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono", "-t", "$seconds") +
            tags.flatMap { (field, value) -> listOf("-metadata", "$field=$value") } + file.absolutePath
        // inheritIO sends ffmpeg's error output to the test log, and a non-zero exit code fails
        // the test.
        assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
        return file
    }

    @Test
    fun importedFilesAreCopiedIntoLocalMusicWithTheirTags() {
        // This file has no tags, so the expected title and artist come from the Artist - Title
        // pattern in its filename.
        val untagged = silentAudio(File(TestEnvironment.home, "Juno Reyes - Amber Tide.mp3"), 6)
        // A WAV file's INFO tags end in a NUL character, which the title must not keep.
        val tagged = silentAudio(File(TestEnvironment.home, "copper_wind_take2.wav"), 8, "title" to "Copper Wind", "artist" to "Otto Fenn")
        // One source is given as a plain absolute path and the other as a file URI, so both input
        // forms must import.
        val songs = MusicRepository.createPlaylistWithTracks("Imports", listOf(untagged.absolutePath, tagged.toURI().toString())).songs

        assertEquals(listOf("Amber Tide" to "Juno Reyes", "Copper Wind" to "Otto Fenn"), songs.map { it.title to it.artist })
        // Adding 500 ms before integer division rounds to whole seconds, so 5500 to 6499 ms all
        // count as 6.
        assertEquals(listOf(6L, 8L), songs.map { (it.durationMs + 500) / 1000 })
        for (song in songs) {
            val copy = File(URI(song.mediaUrl))
            // Canonical files are compared, so relative parts or links in either path do not break
            // the check.
            assertEquals(PersistentStorageManager.getLocalMusicDir().canonicalFile, copy.canonicalFile.parentFile)
            assertTrue(copy.isFile)
        }
        // A file of the same name from another folder is copied beside the first, not over it.
        val sameName = silentAudio(File(TestEnvironment.home, "more/copper_wind_take2.wav").apply { parentFile.mkdirs() }, 2)
        val second = MusicRepository.createPlaylistWithTracks("More", listOf(sameName.absolutePath)).songs.single()
        assertEquals(tagged.length(), File(URI(songs[1].mediaUrl)).length())
        assertEquals(sameName.length(), File(URI(second.mediaUrl)).length())
    }

    @Test
    fun theRefreshIntervalSliderStoresTheHourItStopsOn() {
        // The slider's 6 h stop hands on a value just under 6.
        onRefreshIntervalChanged(null, 5.9999995f)
        // A null context is passed. Storing 6 shows that the value is rounded, since truncation
        // would give 5.
        assertEquals(6, CloudBackupManager.getSuggestionsRefreshIntervalHours())
    }

    @Test
    fun aCustomCoverIsCopiedIntoTheCustomCoversFolder() {
        // The picked file has an upper-case extension, while the saved name is expected as cover_,
        // then the playlist id, then a lower-case .png.
        val picked = File(TestEnvironment.home, "picked.PNG").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val saved = File(LocalMusicManager.saveCustomCoverImage("custom_pl_1", picked.toURI().toString()))
        assertEquals(File(PersistentStorageManager.getCustomCoversDir(), "cover_custom_pl_1.png"), saved)
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.readBytes())
        // A missing source with a null id returns an empty string instead of a path, and does not
        // throw.
        assertEquals("", LocalMusicManager.saveCustomCoverImage(null, File(TestEnvironment.home, "missing.jpg").path))
    }

    @Test
    fun aDriveSyncThenRestoreBringsTheLibraryBack() = runBlocking {
        // The byte pattern (index mod 97) lets the restored copy be compared byte for byte. The
        // filename gives the artist and title through the Artist - Title pattern.
        val audio = File(TestEnvironment.home, "Drive Band - Night Ride.wav").apply { writeBytes(ByteArray(4096) { (it % 97).toByte() }) }
        val playlist = MusicRepository.createPlaylistWithTracks("Road Trip", listOf(audio.absolutePath))
        assertEquals(listOf("Night Ride"), playlist.songs.map { it.title })

        // The access token from sign-in builds the one Drive service that both the sync and the
        // restore below use.
        val token = GoogleSignInStandIn.signIn("drive.tester@mail.example", "Drive Tester").accessToken
        val drive = GoogleDriveSyncEngine.buildDriveService(token)
        val progress = mutableListOf<Float>()
        // Each progress step is recorded and also fed to CloudBackupManager, which is marked as
        // syncing while p is below 1. The last reported value must be exactly 1.0.
        GoogleDriveSyncEngine.syncAllToDrive(null, drive) { p, message ->
            progress += p
            CloudBackupManager.updateProgress(p, message, p < 1f)
        }
        assertEquals(1.0f, progress.last())

        // Wiping the library and deleting the source audio means the playlist and file can only
        // come back from the Drive copy.
        MusicRepository.wipeAllData()
        audio.delete()
        assertTrue(MusicRepository.customPlaylists.value.isEmpty())

        GoogleDriveSyncEngine.restoreAllFromDrive(null, drive) { p, message -> CloudBackupManager.updateProgress(p, message, p < 1f) }
        val restored = MusicRepository.customPlaylists.value.single { it.title == "Road Trip" }
        val song = restored.songs.single()
        assertEquals("Drive Band", song.artist)
        val restoredFile = File(song.mediaUrl)
        // The restored mediaUrl is read as a plain path here. It must sit in the local music
        // folder under the original filename, with the original bytes.
        assertEquals(File(PersistentStorageManager.getLocalMusicDir(), audio.name).canonicalFile, restoredFile.canonicalFile)
        assertArrayEquals(ByteArray(4096) { (it % 97).toByte() }, restoredFile.readBytes())
    }
}
