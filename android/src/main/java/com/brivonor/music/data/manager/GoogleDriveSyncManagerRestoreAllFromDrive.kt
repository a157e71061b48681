/*
 * Restores the app's settings, cover images, audio files and song catalog from Google Drive
 * backups, reporting progress through onProgress as fractions from 0.05 up to 1.0. It first builds
 * a name-to-metadata map of remote files, from the newest matching backup folder or from a
 * Drive-wide search for brivonor_cloud_backup.json. It then downloads the settings JSON and
 * mirrors images and audio into app directories, deleting local files the cloud lacks and skipping
 * downloads whose MD5 matches. Finally it applies the catalog JSON, or rebuilds the catalog from
 * the audio files on disk when there is none. resolveChildFile checks every download target before
 * any file is written.
 */
package com.brivonor.music.data.manager

import android.content.Context

import com.brivonor.music.data.manager.GoogleDriveSyncManager.RemoteDriveFileMetadata
import com.google.api.services.drive.Drive

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Resolves [name] as a file placed directly inside [dir].
 */
private fun resolveChildFile(dir: File, name: String): File {
    // Canonical paths resolve "..", so a name such as "../x.png" or "a/b.png" ends up with a
    // parent other than base and is rejected.
    val base = dir.canonicalFile
    val target = File(base, name).canonicalFile
    // Callers catch this inside their per-file try blocks, so a bad name skips only that one file.
    if (target.parentFile != base) {
        throw IllegalArgumentException("Invalid file name: $name")
    }
    return target
}

/**
 * Restores the entire application catalog from Google Drive cloud backups.
 */
suspend fun GoogleDriveSyncManager.restoreAllFromDrive(
    context: Context,
    drive: Drive,
    onProgress: (progress: Float, message: String) -> Unit
) = withContext(Dispatchers.IO) {
    onProgress(0.05f, "Locating 'Brivonor Backup' folder in Google Drive...")
    
    // Query the "Brivonor Backup" folder or the "AppBackupData" folder
    val folderQuery = "mimeType = 'application/vnd.google-apps.folder' and (name = 'Brivonor Backup' or name = 'AppBackupData') and trashed = false"
    // Either folder name matches, and newest-modified folders come first, so recent backups are
    // scanned before older ones.
    val folderResult = drive.files().list()
        .setQ(folderQuery)
        .setSpaces("drive")
        .setOrderBy("modifiedTime desc")
        .setFields("files(id, name, modifiedTime)")
        .execute()
    
    // A null list from Drive is treated as no folders.
    val candidateFolders = folderResult.files ?: emptyList()
    // Insertion order is preserved, which fixes the order images and tracks are processed and
    // reported in later.
    var remoteManifest: MutableMap<String, RemoteDriveFileMetadata> = java.util.LinkedHashMap()

    // Scan through candidate folders to find the one containing brivonor_cloud_backup.json
    for (folder in candidateFolders) {
        // Each non-empty listing replaces the previous one, so if no folder holds the backup JSON,
        // the last non-empty (oldest) folder's files remain.
        val candidateManifest = fetchRemoteManifest(drive, folder.id)
        if (candidateManifest.isNotEmpty()) {
            remoteManifest = candidateManifest.toMutableMap()
            if (remoteManifest.containsKey("brivonor_cloud_backup.json")) {
                break
            }
        }
    }

    // Global fallback: if brivonor_cloud_backup.json was not found in any folder, search globally
    if (!remoteManifest.containsKey("brivonor_cloud_backup.json")) {
        onProgress(0.10f, "Searching for backup manifest across Google Drive...")
        val directBackupQuery = "name = 'brivonor_cloud_backup.json' and trashed = false"
        val directBackupResult = drive.files().list()
            .setQ(directBackupQuery)
            .setSpaces("drive")
            .setOrderBy("modifiedTime desc")
            .setFields("files(id, name, mimeType, md5Checksum, size, modifiedTime, parents, appProperties)")
            .execute()
        
        // Results are sorted newest first, so the most recently modified copy of the backup JSON
        // is used.
        val directFile = directBackupResult.files?.firstOrNull()
        if (directFile != null) {
            // If found, try getting its parent folder to scan the rest of the files (album art & songs)
            val parentId = directFile.parents?.firstOrNull()
            if (parentId != null) {
                val parentManifest = fetchRemoteManifest(drive, parentId)
                for ((k, v) in parentManifest) {
                    // Entries already found by the folder scan win over same-named entries from
                    // this parent folder.
                    if (!remoteManifest.containsKey(k)) {
                        remoteManifest[k] = v
                    }
                }
            }
            // Add the manifest file itself directly
            remoteManifest["brivonor_cloud_backup.json"] = RemoteDriveFileMetadata(
                id = directFile.id,
                name = "brivonor_cloud_backup.json",
                mimeType = directFile.mimeType ?: "application/json",
                md5Checksum = directFile.md5Checksum ?: "",
                size = directFile.getSize() ?: -1L,
                modifiedTime = directFile.modifiedTime?.value ?: 0L,
                appProperties = directFile.appProperties ?: emptyMap()
            )
        }
    }

    // Reached empty only when every folder listing was empty and the global search found nothing;
    // the exception propagates to the caller.
    if (remoteManifest.isEmpty()) {
        throw IllegalStateException("No Brivonor cloud backup files found in Google Drive. Please run 'Synchronise' on your primary device first.")
    }

    val cloudFiles = remoteManifest.values.toList()
    onProgress(0.15f, "Found ${cloudFiles.size} backup file(s) in Google Drive...")

    // 1. Restore settings_backup.json (or fallback parameters.json)
    val settingsRemoteFile = remoteManifest["settings_backup.json"] ?: remoteManifest["parameters.json"]
    // settings_backup.json is preferred; parameters.json is used only when it is absent.
    if (settingsRemoteFile != null) {
        onProgress(0.22f, "Restoring app settings & Equalizer (${settingsRemoteFile.name})...")
        // Settings errors are only logged, so a damaged settings file does not stop the media and
        // catalog restore.
        try {
            val outStream = ByteArrayOutputStream()
            downloadDriveFileToStream(drive, settingsRemoteFile.id, outStream)
            val jsonBytes = outStream.toString("UTF-8")
            val settingsJson = JSONObject(jsonBytes)
            CloudBackupManager.applySettingsParametersJson(context, settingsJson)
        } catch (e: Exception) {
            android.util.Log.e("DriveSync", "Error restoring settings file ${settingsRemoteFile.name}", e)
        }
    }

    // 2. Restore album art and custom covers, skipping files whose MD5 already matches
    val imageCloudFiles = cloudFiles.filter { it.name.endsWith(".png", true) || it.name.endsWith(".jpg", true) || it.name.endsWith(".jpeg", true) || it.name.endsWith(".webp", true) }
    
    // Clean up files in app directories that are no longer present in cloud manifest
    val remoteImageNames = imageCloudFiles.map { it.name }.toSet()
    // Both directories are created up front so listing and canonical path checks work on a first
    // restore.
    val albumArtDir = File(context.filesDir, "album_art").apply { mkdirs() }
    val customCoversDir = File(context.filesDir, "custom_covers").apply { mkdirs() }
    // Without this guard, a backup with no images would delete every local image. Names are
    // matched across both directories, so a local file survives if its name appears anywhere in
    // the image set.
    if (remoteImageNames.isNotEmpty()) {
        for (dir in listOf(albumArtDir, customCoversDir)) {
            dir.listFiles()?.forEach { file ->
                if (file.isFile && !remoteImageNames.contains(file.name)) {
                    try { file.delete() } catch (e: Exception) {}
                }
            }
        }
    }

    if (imageCloudFiles.isNotEmpty()) {
        // Progress runs from 0.25 to 0.43; with 4 images, the first reports 0.25 + 0.18/4 = 0.295
        // and the last reports 0.43.
        imageCloudFiles.forEachIndexed { index, drivefile ->
            val prog = 0.25f + ((index + 1) * 0.18f / imageCloudFiles.size)
            onProgress(prog, "Restoring cover art ${index + 1} of ${imageCloudFiles.size}: ${drivefile.name}")
            try {
                // Names starting with "art_" go to album_art; all other images go to
                // custom_covers.
                val targetDir = if (drivefile.name.startsWith("art_")) albumArtDir else customCoversDir
                val targetFile = resolveChildFile(targetDir, drivefile.name)
                
                // Drive's own md5Checksum is preferred; when it is blank, the uploader's localMd5
                // app property is used, and otherwise the result is blank.
                val remoteMd5 = drivefile.md5Checksum.takeIf { it.isNotBlank() } ?: drivefile.appProperties["localMd5"] ?: ""
                // A missing or zero-length local file gives a blank hash, which forces a download.
                val localMd5 = if (targetFile.exists() && targetFile.length() > 0L) computeFileMd5(targetFile) else ""
                
                // Skips only when both hashes are present and equal, ignoring case; any blank hash
                // means the file is downloaded again.
                if (localMd5.isNotBlank() && remoteMd5.isNotBlank() && localMd5.equals(remoteMd5, ignoreCase = true)) {
                    android.util.Log.d("DriveSync", "Cover art '${drivefile.name}' already up-to-date locally, skipping download")
                } else {
                    downloadDriveFileToFile(drive, drivefile.id, targetFile)
                }
            } catch (e: Exception) {
                android.util.Log.e("DriveSync", "Error downloading image ${drivefile.name}", e)
            }
        }
    }

    // 3. Restore audio tracks, skipping files whose MD5 already matches
    val songCloudFiles = cloudFiles.filter { it.name.endsWith(".mp3", true) || it.name.endsWith(".wav", true) || it.name.endsWith(".flac", true) || it.name.endsWith(".m4a", true) || it.name.endsWith(".ogg", true) }
    
    // Clean up local music files
    val remoteMusicNames = songCloudFiles.map { it.name }.toSet()
    val localMusicDir = File(context.filesDir, "local_music").apply { mkdirs() }
    // Same guard as for images: an empty audio set in the cloud leaves local_music untouched.
    if (remoteMusicNames.isNotEmpty()) {
        localMusicDir.listFiles()?.forEach { file ->
            if (file.isFile && !remoteMusicNames.contains(file.name)) {
                try { file.delete() } catch (e: Exception) {}
            }
        }
    }

    if (songCloudFiles.isNotEmpty()) {
        // Progress runs from 0.43 to 0.85; with 2 tracks, the reports are 0.43 + 0.21 = 0.64 and
        // then 0.85.
        songCloudFiles.forEachIndexed { index, drivefile ->
            val prog = 0.43f + ((index + 1) * 0.42f / songCloudFiles.size)
            onProgress(prog, "Downloading track ${index + 1} of ${songCloudFiles.size}: ${drivefile.name}")
            try {
                val targetFile = resolveChildFile(localMusicDir, drivefile.name)
                
                val remoteMd5 = drivefile.md5Checksum.takeIf { it.isNotBlank() } ?: drivefile.appProperties["localMd5"] ?: ""
                val localMd5 = if (targetFile.exists() && targetFile.length() > 0L) computeFileMd5(targetFile) else ""

                if (localMd5.isNotBlank() && remoteMd5.isNotBlank() && localMd5.equals(remoteMd5, ignoreCase = true)) {
                    android.util.Log.d("DriveSync", "Audio track '${drivefile.name}' already up-to-date locally, skipping download")
                } else {
                    downloadDriveFileToFile(drive, drivefile.id, targetFile)
                }
            } catch (e: Exception) {
                android.util.Log.e("DriveSync", "Error downloading audio track ${drivefile.name}", e)
            }
        }
    }

    // 4. Final parsing of brivonor_cloud_backup.json into the local database
    val backupFile = remoteManifest["brivonor_cloud_backup.json"]
    // Unlike the per-file steps, errors here are not caught, so a failed download or parse ends
    // the restore before the completion message.
    if (backupFile != null) {
        onProgress(0.88f, "Restoring songs, artists & playlists into local database...")
        val outStream = ByteArrayOutputStream()
        downloadDriveFileToStream(drive, backupFile.id, outStream)
        val backupBytes = outStream.toString("UTF-8")

        CloudBackupManager.parseAndApplyBackupJson(context, backupBytes)
    } else {
        // No backup manifest: rebuild the catalog from the audio files on disk
        onProgress(0.88f, "Rebuilding local library from downloaded audio tracks...")
        // Only audio extensions are picked up; files for which reconstructSongFromAudioFile
        // returns null are dropped, and an unlistable directory yields an empty list.
        val reconstructedSongs = localMusicDir.listFiles { _, name ->
            name.endsWith(".mp3", true) || name.endsWith(".wav", true) || name.endsWith(".flac", true) || name.endsWith(".m4a", true) || name.endsWith(".ogg", true)
        }?.mapNotNull { file ->
            CloudBackupManager.reconstructSongFromAudioFile(context, file)
        } ?: emptyList()

        // replaceExisting replaces the whole catalog with songs found on disk, and playlists end up
        // empty.
        com.brivonor.music.data.repository.MusicRepository.restoreFullCatalog(
            context = context,
            restoredSongs = reconstructedSongs,
            restoredPlaylists = emptyList(),
            replaceExisting = true
        )
    }

    // Reported whenever no exception escaped, even if individual settings, image or track
    // downloads failed and were only logged.
    onProgress(1.0f, "Restore completed successfully!")
}
