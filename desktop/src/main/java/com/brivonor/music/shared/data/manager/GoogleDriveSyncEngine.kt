/*
 * Backs up and restores the desktop library through a Drive v3 client that sends a fixed bearer
 * token. A sync finds the backup folder and lists its files by name. It deletes names not wanted
 * locally, then pushes settings JSON, library JSON, images and audio through reconcileWithRemote,
 * which keeps the name map current. A restore picks a folder holding the library JSON, downloads
 * settings, then prunes and downloads images and audio, skipping files whose MD5 matches. Last, it
 * applies the library JSON or rebuilds songs from the audio on disk. Both run on Dispatchers.IO
 * and report progress through a callback.
 */
package com.brivonor.music.shared.data.manager

import com.brivonor.music.shared.data.repository.MusicRepository
import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Google Drive backup and restore for the desktop. The library, settings, cover art and audio
 * kept under ~/.brivonor are pushed into the "Brivonor Backup" folder and brought back from it.
 * Files are matched by name, and a transfer is skipped when both sides have the same MD5.
 */
object GoogleDriveSyncEngine {

    /**
     * Matched by exact name. Restore also accepts a folder named AppBackupData.
     */
    private const val BACKUP_FOLDER_NAME = "Brivonor Backup"
    private const val BACKUP_JSON_NAME = "brivonor_cloud_backup.json"
    /**
     * Shared by list, create and update, so every metadata record carries md5Checksum and
     * appProperties.
     */
    private const val REMOTE_FILE_FIELDS = "id, name, mimeType, md5Checksum, size, modifiedTime, parents, appProperties"

    /**
     * An unknown md5Checksum is "", size is -1 and modifiedTime is 0.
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
     * Builds a Drive v3 client that sends [accessToken] as the bearer token of every request.
     */
    fun buildDriveService(accessToken: String): Drive {
        /**
         * Nothing here refreshes the token, so requests fail once it expires.
         */
        val credentials = HttpRequestInitializer { request ->
            request.headers.authorization = "Bearer $accessToken"
        }
        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credentials)
            .setApplicationName("Brivonor Music")
            .build()
    }

    /**
     * One-way push of local state into the backup folder. Progress bands are 0.05 to 0.10 for
     * setup, 0.12 to 0.20 for deletes, 0.22 and 0.32 for JSON, 0.38 to 0.55 for images, 0.55 to
     * 0.97 for audio, then 1.0.
     */
    suspend fun syncAllToDrive(
        context: Any? = null,
        drive: Drive,
        onProgress: (progress: Float, message: String) -> Unit
    ) = withContext(Dispatchers.IO) {
        onProgress(0.05f, "Locating '$BACKUP_FOLDER_NAME' folder in Google Drive...")
        val folderId = getOrCreateBackupFolder(drive, BACKUP_FOLDER_NAME)

        onProgress(0.10f, "Fetching remote Google Drive manifest...")
        val remoteFilesMap = fetchRemoteManifest(drive, folderId)

        // Trial songs and unsyncable playlists are left out, so their files become orphans below
        // and are deleted from Drive.
        val activeSongs = MusicRepository.songs.value.filterNot { CloudBackupManager.isTrialSong(it) }
        val activePlaylists = MusicRepository.customPlaylists.value.filter {
            CloudBackupManager.isPlaylistSyncable(it)
        }
        val activeArtists = MusicRepository.artistsFlow.value
        val activeArtistImages = MusicRepository.artistImages.value

        // Maps are keyed by bare file name, so two local files sharing a name in different
        // folders collapse to the last one resolved.
        val desiredImageFiles = mutableMapOf<String, File>()
        // URLs that do not resolve to an existing regular file add nothing.
        val imageUrls = activeSongs.map { it.coverArtUrl } +
            activePlaylists.map { it.coverArtUrl } +
            activeArtistImages.values +
            activeArtists.map { it.imageUrl }
        imageUrls.forEach { url ->
            resolveExistingLocalFile(url)?.let { desiredImageFiles[it.name] = it }
        }

        val desiredAudioFiles = mutableMapOf<String, File>()
        activeSongs.forEach { song ->
            resolveExistingLocalFile(song.mediaUrl)?.let { desiredAudioFiles[it.name] = it }
        }

        // The three JSON names are always kept, because they are written below.
        val desiredRemoteFileNames = mutableSetOf<String>().apply {
            add("settings_backup.json")
            add("parameters.json")
            add(BACKUP_JSON_NAME)
            addAll(desiredImageFiles.keys)
            addAll(desiredAudioFiles.keys)
        }

        // Remote files are matched only by name, so anything in the folder this computer does not
        // hold locally is deleted.
        val orphanedRemoteFiles = remoteFilesMap.values.filter { it.name !in desiredRemoteFileNames }
        // Deletes fill 0.12 to 0.20. With 4 orphans, they report 0.14, 0.16, 0.18 and 0.20.
        orphanedRemoteFiles.forEachIndexed { index, meta ->
            val progress = 0.12f + (0.08f * (index + 1) / orphanedRemoteFiles.size)
            onProgress(progress, "Removing deleted file from Drive: ${meta.name}...")
            try {
                drive.files().delete(meta.id).execute()
                remoteFilesMap.remove(meta.name)
            } catch (e: Exception) {
                // A failed delete is printed and skipped so the rest of the sync still runs.
                e.printStackTrace()
            }
        }

        onProgress(0.22f, "Syncing app settings & Equalizer (settings_backup.json)...")
        // Both settings files get the same bytes and digest.
        val settingsBytes = CloudBackupManager.buildSettingsParametersJson(context).toString(2).toByteArray(Charsets.UTF_8)
        val settingsMd5 = computeBytesMd5(settingsBytes)
        for (name in listOf("settings_backup.json", "parameters.json")) {
            reconcileWithRemote(drive, folderId, remoteFilesMap, name, "application/json", settingsMd5,
                ByteArrayContent("application/json", settingsBytes))
        }

        onProgress(0.32f, "Syncing songs, artists & playlists manifest ($BACKUP_JSON_NAME)...")
        val backupBytes = CloudBackupManager.buildBackupJsonString(context).toByteArray(Charsets.UTF_8)
        reconcileWithRemote(drive, folderId, remoteFilesMap, BACKUP_JSON_NAME, "application/json",
            computeBytesMd5(backupBytes), ByteArrayContent("application/json", backupBytes))

        val totalImages = desiredImageFiles.size
        // With no images the loop below runs zero times, which also avoids a division by zero.
        if (totalImages == 0) {
            onProgress(0.55f, "No local cover art images to sync...")
        }
        desiredImageFiles.values.forEachIndexed { index, file ->
            val progress = 0.38f + (0.17f * (index + 1) / totalImages)
            onProgress(progress, "Syncing cover art ${index + 1} of $totalImages: ${file.name}")
            try {
                // Any extension other than png or webp is sent as image/jpeg.
                val mimeType = when (file.extension.lowercase()) {
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
                // computeFileMd5 reads the whole file even when the upload is then skipped.
                reconcileWithRemote(drive, folderId, remoteFilesMap, file.name, mimeType,
                    computeFileMd5(file), FileContent(mimeType, file))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val totalAudios = desiredAudioFiles.size
        // With no audio, progress jumps to 0.95, though the band otherwise ends at 0.97.
        if (totalAudios == 0) {
            onProgress(0.95f, "No local audio files to upload. Finishing sync...")
        }
        val failedAudios = mutableListOf<String>()
        desiredAudioFiles.values.forEachIndexed { index, file ->
            val progress = 0.55f + (0.42f * (index + 1) / totalAudios)
            onProgress(progress, "Syncing track ${index + 1} of $totalAudios: ${file.name}")
            try {
                // Unlisted extensions, including mp3, are sent as audio/mpeg.
                val mimeType = when (file.extension.lowercase()) {
                    "m4a" -> "audio/mp4"
                    "flac" -> "audio/flac"
                    "ogg" -> "audio/ogg"
                    "wav" -> "audio/wav"
                    else -> "audio/mpeg"
                }
                reconcileWithRemote(drive, folderId, remoteFilesMap, file.name, mimeType,
                    computeFileMd5(file), FileContent(mimeType, file))
            } catch (e: Exception) {
                e.printStackTrace()
                failedAudios.add(file.name)
            }
        }
        // Thrown after every track was tried, so no 1.0 report comes when any audio upload failed.
        // Image and delete failures still allow completion.
        if (failedAudios.isNotEmpty()) {
            throw IllegalStateException("Failed to upload ${failedAudios.size} of $totalAudios track(s): ${failedAudios.joinToString()}")
        }

        onProgress(1.0f, "Backup completed successfully!")
    }

    /**
     * Restores the library, settings, cover art and audio from the backup folder into
     * ~/.brivonor. Throws when Drive holds no backup files.
     */
    suspend fun restoreAllFromDrive(
        context: Any? = null,
        drive: Drive,
        onProgress: (progress: Float, message: String) -> Unit
    ) = withContext(Dispatchers.IO) {
        onProgress(0.05f, "Locating '$BACKUP_FOLDER_NAME' folder in Google Drive...")

        val folderQuery = "mimeType = 'application/vnd.google-apps.folder' and (name = '$BACKUP_FOLDER_NAME' or name = 'AppBackupData') and trashed = false"
        val candidateFolders = drive.files().list()
            .setQ(folderQuery)
            .setSpaces("drive")
            .setOrderBy("modifiedTime desc")
            .setFields("files(id, name, modifiedTime)")
            .execute()
            .files ?: emptyList()

        // The first folder holding the backup manifest wins; otherwise the last non-empty one.
        var remoteManifest: MutableMap<String, RemoteDriveFileMetadata> = LinkedHashMap()
        // Suppose folder A is newest and holds only images, and folder B holds the JSON. A is
        // taken first, then B replaces it and ends the loop.
        for (folder in candidateFolders) {
            val candidateManifest = fetchRemoteManifest(drive, folder.id)
            if (candidateManifest.isNotEmpty()) {
                remoteManifest = candidateManifest
                if (remoteManifest.containsKey(BACKUP_JSON_NAME)) break
            }
        }

        // Global fallback: the manifest anywhere in Drive, with the rest of its folder.
        if (!remoteManifest.containsKey(BACKUP_JSON_NAME)) {
            onProgress(0.10f, "Searching for backup manifest across Google Drive...")
            val directFile = drive.files().list()
                .setQ("name = '$BACKUP_JSON_NAME' and trashed = false")
                .setSpaces("drive")
                .setOrderBy("modifiedTime desc")
                .setFields("files($REMOTE_FILE_FIELDS)")
                .execute()
                .files?.firstOrNull()
            if (directFile != null) {
                // Files from the manifest's parent fill only missing names, so earlier matches
                // win. Listing that parent also deletes its older duplicates.
                directFile.parents?.firstOrNull()?.let { parentId ->
                    for ((name, meta) in fetchRemoteManifest(drive, parentId)) {
                        if (!remoteManifest.containsKey(name)) remoteManifest[name] = meta
                    }
                }
                // Ensures the entry exists even when the manifest file has no parent.
                remoteManifest[BACKUP_JSON_NAME] = toMetadata(directFile, BACKUP_JSON_NAME)
            }
        }

        // The manifest is still empty only when no candidate folder had files and no manifest file
        // exists anywhere.
        if (remoteManifest.isEmpty()) {
            throw IllegalStateException("No Brivonor cloud backup files found in Google Drive. Please run 'Synchronise' on your primary device first.")
        }

        val cloudFiles = remoteManifest.values.toList()
        onProgress(0.15f, "Found ${cloudFiles.size} backup file(s) in Google Drive...")

        // settings_backup.json is preferred. A settings failure is printed and the restore goes
        // on.
        val settingsRemoteFile = remoteManifest["settings_backup.json"] ?: remoteManifest["parameters.json"]
        if (settingsRemoteFile != null) {
            onProgress(0.22f, "Restoring app settings & Equalizer (${settingsRemoteFile.name})...")
            try {
                val outStream = ByteArrayOutputStream()
                downloadDriveFileToStream(drive, settingsRemoteFile.id, outStream)
                CloudBackupManager.applySettingsParametersJson(context, JSONObject(outStream.toString("UTF-8")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Names starting with "art_" go to album_art; every other image goes to custom_covers.
        val imageCloudFiles = cloudFiles.filter { file ->
            listOf(".png", ".jpg", ".jpeg", ".webp").any { file.name.endsWith(it, true) }
        }
        val albumArtDir = PersistentStorageManager.getAlbumArtDir()
        val customCoversDir = PersistentStorageManager.getCustomCoversDir()
        // Local files missing from a non-empty remote set are pruned; an empty set prunes nothing.
        pruneLocalFiles(listOf(albumArtDir, customCoversDir), imageCloudFiles.map { it.name }.toSet())
        imageCloudFiles.forEachIndexed { index, driveFile ->
            val progress = 0.25f + ((index + 1) * 0.18f / imageCloudFiles.size)
            onProgress(progress, "Restoring cover art ${index + 1} of ${imageCloudFiles.size}: ${driveFile.name}")
            val targetDir = if (driveFile.name.startsWith("art_")) albumArtDir else customCoversDir
            downloadUnlessUnchanged(drive, driveFile, targetDir)
        }

        val songCloudFiles = cloudFiles.filter { file ->
            listOf(".mp3", ".wav", ".flac", ".m4a", ".ogg").any { file.name.endsWith(it, true) }
        }
        val localMusicDir = PersistentStorageManager.getLocalMusicDir()
        // Deletes every music file whose name is not a cloud track, including songs that exist
        // only locally.
        pruneLocalFiles(listOf(localMusicDir), songCloudFiles.map { it.name }.toSet())
        songCloudFiles.forEachIndexed { index, driveFile ->
            val progress = 0.43f + ((index + 1) * 0.42f / songCloudFiles.size)
            onProgress(progress, "Downloading track ${index + 1} of ${songCloudFiles.size}: ${driveFile.name}")
            downloadUnlessUnchanged(drive, driveFile, localMusicDir)
        }

        // A download or parse failure of the manifest ends the restore with an exception.
        val backupFile = remoteManifest[BACKUP_JSON_NAME]
        if (backupFile != null) {
            onProgress(0.88f, "Restoring songs, artists & playlists into local database...")
            val outStream = ByteArrayOutputStream()
            downloadDriveFileToStream(drive, backupFile.id, outStream)
            CloudBackupManager.parseAndApplyBackupJson(context, outStream.toString("UTF-8"))
        } else {
            // No backup manifest: rebuild the catalog from the audio files on disk.
            onProgress(0.88f, "Rebuilding local library from downloaded audio tracks...")
            // listFiles returns null when the directory cannot be listed. An empty song list is
            // then passed with replaceExisting = true.
            val reconstructedSongs = localMusicDir.listFiles { _, name ->
                listOf(".mp3", ".wav", ".flac", ".m4a", ".ogg").any { name.endsWith(it, true) }
            }?.mapNotNull { file ->
                CloudBackupManager.reconstructSongFromAudioFile(context, file)
            } ?: emptyList()
            MusicRepository.restoreFullCatalog(
                context = context,
                restoredSongs = reconstructedSongs,
                restoredPlaylists = emptyList(),
                replaceExisting = true
            )
        }

        onProgress(1.0f, "Restore completed successfully!")
    }

    /**
     * Returns the folder id used as the parent for every upload.
     */
    private fun getOrCreateBackupFolder(drive: Drive, folderName: String): String {
        // Backslashes are escaped before quotes so the quote escapes are not doubled.
        val sanitized = folderName.replace("\\", "\\\\").replace("'", "\\'")
        val files = drive.files().list()
            .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '$sanitized' and trashed = false")
            .setSpaces("drive")
            .setFields("files(id, name, modifiedTime)")
            .setOrderBy("modifiedTime desc")
            .execute()
            .files ?: emptyList()

        if (files.isNotEmpty()) {
            // Newest-modified folder wins, and every older match is deleted.
            files.drop(1).forEach { duplicate ->
                try {
                    drive.files().delete(duplicate.id).execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return files.first().id
        }
        val folderMetadata = com.google.api.services.drive.model.File().apply {
            name = folderName
            mimeType = "application/vnd.google-apps.folder"
        }
        // No parents are set, so the folder is created at the Drive root. Only the id is requested
        // back.
        return drive.files().create(folderMetadata).setFields("id").execute().id
    }

    /**
     * Builds a name-to-metadata map of one folder's non-trashed files. Results come newest first,
     * so the first file seen for each name is kept and older copies are deleted.
     */
    private fun fetchRemoteManifest(drive: Drive, folderId: String): LinkedHashMap<String, RemoteDriveFileMetadata> {
        val manifest = LinkedHashMap<String, RemoteDriveFileMetadata>()
        var pageToken: String? = null
        // Pages hold up to 1000 files, and the loop ends when Drive returns no page token or a
        // blank one.
        do {
            val list = drive.files().list()
                .setQ("'$folderId' in parents and trashed = false")
                .setSpaces("drive")
                .setPageSize(1000)
                .setPageToken(pageToken)
                .setOrderBy("modifiedTime desc")
                .setFields("nextPageToken, files($REMOTE_FILE_FIELDS)")
                .execute()
            list.files?.forEach { file ->
                val name = file.name ?: return@forEach
                if (!manifest.containsKey(name)) {
                    manifest[name] = toMetadata(file, name)
                } else {
                    try {
                        drive.files().delete(file.id).execute()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            pageToken = list.nextPageToken
        } while (!pageToken.isNullOrBlank())
        return manifest
    }

    /**
     * Fills Drive's missing fields with the defaults documented on RemoteDriveFileMetadata.
     */
    private fun toMetadata(file: com.google.api.services.drive.model.File, name: String) = RemoteDriveFileMetadata(
        id = file.id,
        name = name,
        mimeType = file.mimeType ?: "application/octet-stream",
        md5Checksum = file.md5Checksum ?: "",
        size = file.getSize() ?: -1L,
        modifiedTime = file.modifiedTime?.value ?: 0L,
        appProperties = file.appProperties ?: emptyMap()
    )

    /**
     * Creates [fileName] in the folder, or updates the existing file in place, unless both sides
     * report the same MD5.
     */
    private fun reconcileWithRemote(
        drive: Drive,
        folderId: String,
        remoteManifest: MutableMap<String, RemoteDriveFileMetadata>,
        fileName: String,
        mimeType: String,
        localMd5: String,
        mediaContent: AbstractInputStreamContent
    ) {
        val existing = remoteManifest[fileName]
        // A blank local hash is not stored and disables the skip below, so such content is always
        // uploaded.
        val appProps = if (localMd5.isNotBlank()) mapOf("localMd5" to localMd5) else emptyMap()
        val uploaded = if (existing != null) {
            // Falls back to the hash stored in appProperties when Drive reports no md5Checksum.
            val remoteMd5 = existing.md5Checksum.ifBlank { existing.appProperties["localMd5"] ?: "" }
            // A remote "ABC1…" and a local "abc1…" count as equal. A blank remote hash never
            // matches a non-blank local one.
            if (localMd5.isNotBlank() && remoteMd5.equals(localMd5, ignoreCase = true)) return
            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = fileName
                if (appProps.isNotEmpty()) appProperties = appProps
            }
            // Update keeps the file id and parents. Direct upload sends the content in one request
            // rather than resumable chunks.
            drive.files().update(existing.id, fileMetadata, mediaContent)
                .setFields(REMOTE_FILE_FIELDS)
                .apply { mediaHttpUploader?.setDirectUploadEnabled(true) }
                .execute()
        } else {
            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = fileName
                parents = listOf(folderId)
                if (appProps.isNotEmpty()) appProperties = appProps
            }
            drive.files().create(fileMetadata, mediaContent)
                .setFields(REMOTE_FILE_FIELDS)
                .apply { mediaHttpUploader?.setDirectUploadEnabled(true) }
                .execute()
        }
        // Missing response fields fall back to local values so the manifest entry stays filled.
        remoteManifest[fileName] = RemoteDriveFileMetadata(
            id = uploaded.id,
            name = uploaded.name ?: fileName,
            mimeType = uploaded.mimeType ?: mimeType,
            md5Checksum = uploaded.md5Checksum ?: localMd5,
            size = uploaded.getSize() ?: -1L,
            modifiedTime = uploaded.modifiedTime?.value ?: System.currentTimeMillis(),
            appProperties = uploaded.appProperties ?: appProps
        )
    }

    /**
     * Every failure, including a rejected name, is printed and swallowed, so one bad file does not
     * stop the restore.
     */
    private fun downloadUnlessUnchanged(drive: Drive, driveFile: RemoteDriveFileMetadata, targetDir: File) {
        try {
            val targetFile = resolveChildFile(targetDir, driveFile.name)
            val remoteMd5 = driveFile.md5Checksum.ifBlank { driveFile.appProperties["localMd5"] ?: "" }
            // A missing or 0-byte local file always triggers a download.
            val localMd5 = if (targetFile.exists() && targetFile.length() > 0L) computeFileMd5(targetFile) else ""
            if (localMd5.isBlank() || !localMd5.equals(remoteMd5, ignoreCase = true)) {
                // The temp file sits beside the target, and the target is replaced only after the
                // download completes.
                val tempFile = File.createTempFile("restore", ".tmp", targetFile.parentFile)
                try {
                    FileOutputStream(tempFile).use { downloadDriveFileToStream(drive, driveFile.id, it) }
                    Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move this finds nothing. After a failure it removes the
                    // partial download.
                    tempFile.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun pruneLocalFiles(dirs: List<File>, remoteNames: Set<String>) {
        if (remoteNames.isEmpty()) return
        for (dir in dirs) {
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.name !in remoteNames) file.delete()
            }
        }
    }

    /**
     * Resolves [name] as a file placed directly inside [dir]; any other name is rejected.
     */
    private fun resolveChildFile(dir: File, name: String): File {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        if (target.parentFile != base) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return target
    }

    private fun downloadDriveFileToStream(drive: Drive, fileId: String, out: OutputStream) {
        // Writes the file's content to out and leaves the stream open.
        drive.files().get(fileId).executeMediaAndDownloadTo(out)
    }

    /**
     * Keeps only results that are existing regular files.
     */
    private fun resolveExistingLocalFile(url: String): File? =
        PersistentStorageManager.resolveLocalFile(url)?.takeIf { it.isFile }

    /**
     * Lower-case hex, 32 characters long. Comparisons elsewhere ignore case.
     */
    private fun computeBytesMd5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun computeFileMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(16_384)
            while (true) {
                val n = input.read(buffer)
                if (n == -1) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
