package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.model.Song
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Keeps the audio files the user imports and the images they pick for covers and artist pictures
 * inside ~/.brivonor, so they survive the source file being moved and travel with backups.
 */
object LocalMusicManager {

    /**
     * Copies the audio file [source] into the local music folder and reads its tags. Title, artist,
     * album and length fall back to the file-name naming of a restored file where a tag is missing.
     * Returns null when the file cannot be copied.
     */
    fun importAudioFile(source: File): Song? {
        return try {
            val musicDir = PersistentStorageManager.getLocalMusicDir()
            val suffix = if (source.extension.isEmpty()) "" else ".${source.extension}"
            var target = File(musicDir, source.name)
            var n = 1
            while (target.exists()) target = File(musicDir, "${source.nameWithoutExtension} (${n++})$suffix")
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val song = CloudBackupManager.reconstructSongFromAudioFile(null, target) ?: return null
            val audio = runCatching { AudioFileIO.read(target) }.getOrNull() ?: return song
            // A WAV file's INFO tags end in a NUL character.
            fun tag(key: FieldKey) = audio.tag?.getFirst(key)?.trimEnd('\u0000')?.takeIf { it.isNotBlank() }
            song.copy(
                title = tag(FieldKey.TITLE) ?: song.title,
                artist = tag(FieldKey.ARTIST) ?: song.artist,
                album = tag(FieldKey.ALBUM) ?: song.album,
                durationMs = (audio.audioHeader.preciseTrackLength * 1000).toLong().takeIf { it > 0L } ?: song.durationMs
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Copies the image at [sourcePath] (a path or a file: URI, as the file pickers give it) into
     * the custom covers folder and returns the copy's absolute path. The copy is named after
     * [playlistId] when one is given. Returns "" when the source cannot be read.
     */
    fun saveCustomCoverImage(playlistId: String?, sourcePath: Any?): String {
        return try {
            val path = sourcePath?.toString() ?: return ""
            val source = if (path.startsWith("file:")) File(URI(path)) else File(path)
            if (!source.isFile) return ""
            val target = coverFile(playlistId, source.extension)
            source.copyTo(target, overwrite = true)
            target.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Downloads the image at [imageUrl] into the custom covers folder and returns the copy's
     * absolute path, or "" when it cannot be fetched.
     */
    fun downloadAndSaveWebImage(imageUrl: String): String {
        return try {
            val bytes = URI(imageUrl).toURL().openStream().use { it.readBytes() }
            val extension = imageUrl.substringBefore("?").substringAfterLast("/").substringAfterLast(".", "")
            val target = coverFile(null, extension.takeIf { it.length in 3..4 } ?: "")
            target.writeBytes(bytes)
            target.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Copies the song's local audio file into ~/Downloads under "Artist - Title.ext". Returns
     * false when the song has no local file (an online song) or the copy fails.
     */
    fun exportSongToDownloads(context: Any? = null, song: Song): Boolean {
        return try {
            val source = PersistentStorageManager.resolveLocalFile(song.mediaUrl, songId = song.id) ?: return false
            val downloadsDir = File(System.getProperty("user.home") ?: ".", "Downloads").apply { mkdirs() }
            val safeName = "${song.artist} - ${song.title}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
            source.copyTo(File(downloadsDir, "$safeName.${source.extension}"), overwrite = true)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun coverFile(playlistId: String?, extension: String): File {
        val baseName = if (playlistId.isNullOrBlank()) "cover_${System.currentTimeMillis()}" else "cover_$playlistId"
        return File(PersistentStorageManager.getCustomCoversDir(), "$baseName.${extension.lowercase().ifBlank { "jpg" }}")
    }
}
