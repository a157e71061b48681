/*
 * Embeds title, artist, album and, when available, downloaded cover art into an audio file's tags,
 * then renames the file after its artist and title. The single suspend function runs on the IO
 * dispatcher. It fetches artwork into a cache file, writes the tags with jAudioTagger, commits
 * them, deletes the cache file and finally renames the audio file. Artwork failures are only
 * logged; any other exception becomes a failed Result.
 */
package com.brivonor.music.downloader

import android.content.Context
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory

object MetadataTagger {

    /**
     * Returns the renamed file, or the original file when renaming fails or the name already
     * matches, so callers should use the returned File afterwards.
     */
    suspend fun embedItunesMetadata(
        audioFile: File,
        metadata: PendingTrackMetadata,
        context: Context
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            if (!audioFile.exists()) {
                return@withContext Result.failure(IllegalArgumentException("Target audio file does not exist."))
            }

            // 1. Download artwork to temporary file if the url is an http(s) url
            val tempArtFile = File(context.cacheDir, "temp_art_${System.currentTimeMillis()}.jpg")
            // Set only when the download produced a non-empty file, so a failed or empty response
            // skips the artwork tag step.
            var artworkAttached = false
            // A URL not starting with "http" skips the download entirely; the prefix check also
            // admits https.
            if (metadata.artworkUrl600.startsWith("http")) {
                try {
                    val stream = java.net.URL(metadata.artworkUrl600).let {
                        val conn = it.openConnection() as java.net.HttpURLConnection
                        conn.connectTimeout = 8000
                        conn.readTimeout = 8000
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                        // Any status other than 200 yields null, leaving the track without
                        // artwork.
                        if (conn.responseCode == java.net.HttpURLConnection.HTTP_OK) conn.inputStream else null
                    }
                    if (stream != null) {
                        stream.use { input ->
                            tempArtFile.outputStream().use { out ->
                                input.copyTo(out)
                            }
                        }
                        if (tempArtFile.exists() && tempArtFile.length() > 0L) {
                            artworkAttached = true
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.w("MetadataTagger", "Failed to download cover art from ${metadata.artworkUrl600}", e)
                }
            }

            // 2. Open audio file and write tags using jAudioTagger
            val audioFileObj: AudioFile = AudioFileIO.read(audioFile)
            // Creates a default tag when the file has none, so the setField calls below have a
            // target.
            val tag = audioFileObj.tagOrCreateAndSetDefault

            tag.setField(FieldKey.TITLE, metadata.title)
            tag.setField(FieldKey.ARTIST, metadata.artist)
            tag.setField(FieldKey.ALBUM, metadata.album)

            if (artworkAttached) {
                try {
                    val artwork = ArtworkFactory.createArtworkFromFile(tempArtFile)
                    // Existing artwork is removed first, so the file ends with only the new cover.
                    tag.deleteArtworkField()
                    tag.setField(artwork)
                } catch (e: Exception) {
                    android.util.Log.w("MetadataTagger", "Failed to set artwork field", e)
                }
            }

            // 3. Commit changes to disk
            audioFileObj.commit()

            // 4. Cleanup temporary artwork file
            if (tempArtFile.exists()) {
                tempArtFile.delete()
            }

            // 5. Rename audio file to {Artist} - {Title}.{original extension}
            val sanitizedArtist = metadata.artist.replace(Regex("[^a-zA-Z0-9 _-]"), "").trim().ifBlank { "Artist" }
            // Likewise, a title such as "?!" empties out and becomes "Track".
            val sanitizedTitle = metadata.title.replace(Regex("[^a-zA-Z0-9 _-]"), "").trim().ifBlank { "Track" }
            // Keeps the original extension, so "song.mp3" by artist "Ab" titled "Cd" becomes "Ab -
            // Cd.mp3".
            val newFileName = "$sanitizedArtist - $sanitizedTitle." + audioFile.extension
            
            val destinationFile = File(audioFile.parentFile, newFileName)
            val finalFile = if (audioFile.absolutePath != destinationFile.absolutePath) {
                // An existing file with the target name is deleted first, so this file replaces
                // it.
                if (destinationFile.exists()) {
                    destinationFile.delete()
                }
                // If renameTo fails, the tagged file keeps its old name and the call still
                // succeeds.
                if (audioFile.renameTo(destinationFile)) {
                    destinationFile
                } else {
                    audioFile
                }
            } else {
                audioFile
            }

            android.util.Log.d("MetadataTagger", "Successfully tagged and renamed audio file: ${finalFile.absolutePath}")
            Result.success(finalFile)

        } catch (e: Exception) {
            android.util.Log.e("MetadataTagger", "Metadata tagging failed", e)
            Result.failure(e)
        }
    }
}
