/*
 * Keeps the app's private copies of media files and exports them. An import copies a picked audio
 * uri into filesDir/local_music under a generated id, then reads its tags with jaudiotagger to
 * build a Song whose mediaUrl is the copied file's uri. Cover images are copied or downloaded into
 * filesDir/custom_covers, and on failure the caller gets back the address it passed in. Exports
 * resolve a song's mediaUrl to a local file through PersistentStorageManager, copy it under the
 * public Downloads folder and report the result in a Toast. The object holds no state besides the
 * export folder name.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * The app's own files: audio imported into local_music, cover images in custom_covers, and
 * copies exported to the public Downloads folder.
 */
object LocalMusicManager {

    /**
     * The single folder under Downloads that both the one-song export and the all-playlists export
     * write into.
     */
    private const val EXPORT_FOLDER = "Brivonor Export"

    /**
     * Copies the audio behind [uri] into local_music and reads its tags. Title, artist and album
     * fall back to the file name, "Unknown Artist" and "My Imports", and the duration to 180 000 ms,
     * as for a restored file. Returns null when the uri cannot be read.
     */
    fun importAudioFile(context: Context, uri: Uri): Song? {
        val displayName = queryDisplayName(context, uri)
        // For a name like "Song.FLAC" the extension is "flac". A name with no dot gives "", and so
        // "mp3".
        val extension = displayName.substringAfterLast('.', "").lowercase().ifBlank { "mp3" }
        // Current milliseconds plus the first six characters of a random UUID, such as
        // "local_<millis>_3f2a9c". Two imports in the same millisecond still get different ids and
        // file names.
        val songId = "local_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}"
        val localMusicDir = File(context.filesDir, "local_music").apply { mkdirs() }
        val destFile = File(localMusicDir, "track_$songId.$extension")
        try {
            // When the resolver gives no stream, the method returns before any output file has
            // been opened.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> destFile.outputStream().use { source.copyTo(it) } }
        } catch (e: Exception) {
            Log.w("LocalMusicManager", "Could not read $uri", e)
            // Removes a partly written copy so that a failed import leaves no orphan track in
            // local_music.
            destFile.delete()
            return null
        }
        // An empty source produces a zero-length copy, which is treated the same as an unreadable
        // uri.
        if (destFile.length() == 0L) {
            destFile.delete()
            return null
        }

        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var durationMs: Long? = null
        // If tag reading throws, all four values stay null and the fallbacks below apply. The
        // import itself still succeeds.
        try {
            val audioFile = AudioFileIO.read(destFile)
            val tag = audioFile.tag
            // A WAV file's INFO tags end in a NUL character.
            title = tag?.getFirst(FieldKey.TITLE)?.trimEnd('\u0000')
            artist = tag?.getFirst(FieldKey.ARTIST)?.trimEnd('\u0000')
            album = tag?.getFirst(FieldKey.ALBUM)?.trimEnd('\u0000')
            // jaudiotagger reports the length in seconds as a double, so 215.4 s becomes 215400
            // ms. A zero result becomes null, which falls through to the 180000 ms default.
            durationMs = (audioFile.audioHeader.preciseTrackLength * 1000).toLong().takeIf { it > 0L }
        } catch (e: Exception) {
            Log.w("LocalMusicManager", "No readable tags in $displayName", e)
        }

        // "My Song.mp3" gives "My Song", and a name with no dot is used whole. ".mp3" or an empty
        // display name gives a blank base, so the title becomes "Imported Track".
        val baseName = displayName.substringBeforeLast('.').ifBlank { "Imported Track" }
        return Song(
            id = songId,
            title = title?.takeIf { it.isNotBlank() } ?: baseName,
            artist = artist?.takeIf { it.isNotBlank() } ?: "Unknown Artist",
            album = album?.takeIf { it.isNotBlank() } ?: "My Imports",
            coverArtUrl = "",
            mediaUrl = Uri.fromFile(destFile).toString(),
            durationMs = durationMs ?: 180_000L,
            genre = "Local Audio",
            isLiked = false
        )
    }

    /**
     * Uses the provider's DISPLAY_NAME only for content uris. When the query throws, finds no row
     * or returns a blank name, it falls back to the uri's last path segment, and the result may be
     * empty.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String {
        if (uri.scheme == "content") {
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val name = cursor.getString(0)
                        if (!name.isNullOrBlank()) return name
                    }
                }
            } catch (_: Exception) {
            }
        }
        // lastPathSegment is already decoded, so it can still contain a slash. For example,
        // "primary:Music/song.mp3" is cut to "song.mp3".
        return uri.lastPathSegment?.substringAfterLast('/').orEmpty()
    }

    /**
     * Hex SHA-256 of the file's content, or "" when it cannot be read.
     */
    fun computeFileHash(file: File): String {
        // Reads in 64 KiB chunks so a large track is never held whole in memory. read returns -1
        // at the end of the stream, which ends the loop.
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, and a negative byte is
            // formatted as unsigned. The result is always 64 characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Copies a picked image into custom_covers and returns its file uri, or the picked uri itself
     * when it cannot be copied.
     */
    fun saveCustomCoverImage(context: Context, uri: Uri): String {
        // Any failure, including a null stream, returns the picked uri's string, so the caller
        // always gets something it can show.
        return try {
            val coversDir = File(context.filesDir, "custom_covers").apply { mkdirs() }
            // The timestamp in the name keeps every saved cover in its own file instead of
            // replacing an earlier one.
            val target = File(coversDir, "cover_${System.currentTimeMillis()}.jpg")
            val input = context.contentResolver.openInputStream(uri) ?: return uri.toString()
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
            Uri.fromFile(target).toString()
        } catch (e: Exception) {
            Log.w("LocalMusicManager", "Could not save cover image $uri", e)
            uri.toString()
        }
    }

    /**
     * Downloads an image from the web into custom_covers and returns its file uri, or the web
     * address itself when the download fails.
     */
    suspend fun downloadAndSaveWebImage(context: Context, imageUrl: String): String = withContext(Dispatchers.IO) {
        try {
            val coversDir = File(context.filesDir, "custom_covers").apply { mkdirs() }
            val target = File(coversDir, "web_${System.currentTimeMillis()}.jpg")
            // Connect and read each time out after 8 seconds. A timeout throws and lands in the
            // catch, which returns the web address.
            val conn = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                connectTimeout = 8000
                readTimeout = 8000
            }
            // Any status other than 200 returns the web address without writing a file.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext imageUrl
            conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            // An empty response body leaves a zero-length file, and the web address is returned
            // instead of that file's uri.
            if (target.length() > 0L) Uri.fromFile(target).toString() else imageUrl
        } catch (e: Exception) {
            Log.w("LocalMusicManager", "Could not download image $imageUrl", e)
            imageUrl
        }
    }

    /**
     * Copies the song's audio file to Downloads/Brivonor Export as "Artist - Title".
     */
    fun exportSongToDownloads(context: Context, song: Song) {
        val exportDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXPORT_FOLDER)
        // copySongFile returns false when the song has no local audio file, which selects the
        // second Toast message.
        val exported = copySongFile(context, song, exportDir)
        Toast.makeText(
            context,
            if (exported) "Exported '${song.title}' to Downloads" else "'${song.title}' has no downloaded audio file",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Copies every playlist's downloaded songs into its own folder under Downloads/Brivonor Export.
     */
    fun exportAllPlaylistsToDownloads(context: Context, playlists: List<Playlist>) {
        val exportRoot = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXPORT_FOLDER)
        // Counts only copies that succeeded. Songs without a local file, and failed copies, are
        // skipped silently.
        var count = 0
        for (playlist in playlists) {
            // Each playlist gets its own subfolder named after its title, or after its id when the
            // title is blank, with reserved characters replaced.
            val folder = File(exportRoot, safeFileName(playlist.title.ifBlank { playlist.id }))
            for (song in playlist.songs) {
                if (copySongFile(context, song, folder)) count++
            }
        }
        Toast.makeText(context, "Exported $count song(s) to Downloads/$EXPORT_FOLDER", Toast.LENGTH_SHORT).show()
    }

    private fun copySongFile(context: Context, song: Song, targetDir: File): Boolean {
        // No local file means the song is streamed only, so nothing is created and false is
        // returned.
        val source = PersistentStorageManager.resolveLocalFile(context, song.mediaUrl) ?: return false
        return try {
            targetDir.mkdirs()
            // "AC/DC - Why?" becomes "AC_DC - Why_", followed by the source file's extension, or
            // "mp3" when the source has none.
            val name = safeFileName("${song.artist} - ${song.title}") + "." + source.extension.ifBlank { "mp3" }
            // With overwrite set, exporting the same song again replaces the earlier copy instead
            // of throwing.
            source.copyTo(File(targetDir, name), overwrite = true)
            true
        } catch (e: Exception) {
            Log.w("LocalMusicManager", "Could not export ${song.title}", e)
            false
        }
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore and trims surrounding whitespace. "a:b
     * " becomes "a_b".
     */
    private fun safeFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
}
