/*
 * Gives the Drive sync steps their shared pieces. These are a Drive client authorized by a bearer
 * token, MD5 helpers in the form Drive reports for comparing local and remote content, and
 * download helpers. It also turns embedded audio pictures into cover files.
 * ensureEmbeddedCoverArtExtracted rewrites song covers in MusicRepository, so the art exists as
 * files that a backup can upload.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.brivonor.music.data.repository.MusicRepository
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.jaudiotagger.audio.AudioFileIO

/**
 * Google Drive backup and restore of the library, settings, cover art and audio files, kept in
 * the "Brivonor Backup" folder. Its steps live in the files named after them (GetOrCreateBackupFolder,
 * FetchRemoteManifest, ReconcileWithRemote, SyncAllToDrive, UpsertFile and
 * GoogleDriveSyncManagerRestoreAllFromDrive); this object holds the shared types and helpers.
 */
object GoogleDriveSyncManager {

    /**
     * One remote file of a folder, as files.list reports it.
     */
    data class RemoteDriveFileMetadata(
        val id: String,
        val name: String,
        val mimeType: String,
        val md5Checksum: String,
        val size: Long,
        val modifiedTime: Long,
        val appProperties: Map<String, String>
    )

    /**
     * What reconciling one local file with the remote folder did.
     */
    enum class DifferentialSyncAction { SKIPPED, UPDATED, CREATED }

    /**
     * Builds a Drive v3 client that sends [accessToken] as the bearer token of every request.
     */
    fun buildDriveService(accessToken: String): Drive {
        // The token is captured once; every request from this client sends that same value.
        val credentials = HttpRequestInitializer { request ->
            request.headers.authorization = "Bearer $accessToken"
        }
        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credentials)
            .setApplicationName("Brivonor Music")
            .build()
    }

    /**
     * Lower-case hex MD5 of [bytes], the form Drive reports as md5Checksum.
     */
    fun computeBytesMd5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Lower-case hex MD5 of the content of [file].
     */
    fun computeFileMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // Reads in 64 KiB chunks, so large audio files are hashed without loading them whole.
            // read returns -1 at the end of the file.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x pads each byte to two digits, and negative bytes format unsigned (for example, -1
        // gives "ff"), giving 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The content is streamed into out, which is not closed here.
     */
    fun downloadDriveFileToStream(drive: Drive, fileId: String, out: OutputStream) {
        drive.files().get(fileId).executeMediaAndDownloadTo(out)
    }

    fun downloadDriveFileToFile(drive: Drive, fileId: String, target: File) {
        // The download goes to a sibling .download file and is moved over the target only after
        // completing, so a failure leaves the target unchanged.
        val temp = File(target.absoluteFile.parentFile, "${target.name}.download")
        try {
            temp.outputStream().use { out -> downloadDriveFileToStream(drive, fileId, out) }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // On failure this removes the partial temp file; after a successful move there is
            // nothing left to delete.
            temp.delete()
        }
    }

    /**
     * The cover picture embedded in the tags of [file], or null when it has none or cannot be read.
     */
    fun extractEmbeddedArtworkBytes(file: File): ByteArray? {
        return try {
            // A missing tag or picture yields null, and read errors are caught below.
            AudioFileIO.read(file).tag?.firstArtwork?.binaryData
        } catch (e: Exception) {
            Log.w("DriveSync", "No readable artwork in ${file.name}", e)
            null
        }
    }

    /**
     * Writes album_art/art_<id>.jpg from the embedded picture of each local song whose cover is
     * no local file, and points the song's cover at it, so the art is backed up with the song.
     */
    fun ensureEmbeddedCoverArtExtracted(context: Context) {
        val albumArtDir = File(context.filesDir, "album_art").apply { mkdirs() }
        MusicRepository.songs.value.forEach { song ->
            if (song.coverArtUrl.startsWith("http://", ignoreCase = true) || song.coverArtUrl.startsWith("https://", ignoreCase = true)) return@forEach
            // Songs whose cover already resolves to a local file are skipped, so a repeat run
            // rewrites nothing.
            if (resolveExistingLocalFile(context, song.coverArtUrl) != null) return@forEach
            val audioFile = resolveExistingLocalFile(context, song.mediaUrl) ?: return@forEach
            // An empty picture counts as no picture.
            val artBytes = extractEmbeddedArtworkBytes(audioFile)?.takeIf { it.isNotEmpty() } ?: return@forEach
            val artFile = File(albumArtDir, "art_${song.id}.jpg")
            // Any earlier art_<id>.jpg is overwritten.
            artFile.writeBytes(artBytes)
            // The song's unchanged title is passed along with the new cover URI.
            MusicRepository.updateSongDetails(song.id, song.title, Uri.fromFile(artFile).toString())
        }
    }

    /**
     * The existing, non-empty local file that [uri] names, or null.
     */
    fun resolveExistingLocalFile(context: Context, uri: String): File? =
        PersistentStorageManager.resolveLocalFile(context, uri)

    /**
     * Logs the SHA-1 of the app's signing certificate, which the Android OAuth client in the
     * Google Cloud Console must name.
     */
    fun logAppSignatureForCloudConsole(context: Context) {
        try {
            // Any failure to read the package info is only logged.
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners?.forEach { signature ->
                val sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())
                    .joinToString(":") { "%02X".format(it) }
                Log.i("DriveSync", "Signing SHA-1 of ${context.packageName} for the Cloud Console OAuth client: $sha1")
            }
        } catch (e: Exception) {
            Log.w("DriveSync", "Could not read the app signature", e)
        }
    }
}
