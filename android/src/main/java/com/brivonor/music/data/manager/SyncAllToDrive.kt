/*
 * Pushes local library state one way into a Drive backup folder. It finds or creates the folder,
 * reads the remote listing, and gathers the local images and audio that the current songs,
 * playlists and artists point to. It then deletes remote entries whose names are not wanted, and
 * uploads three JSON files, the images and the audio through reconcileWithRemote. remoteFilesMap
 * is shared by every step: deletes prune it, and each reconcile call receives it. Image failures
 * are only logged, while audio failures are collected and raised together once every track has
 * been tried.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.util.Log
import com.brivonor.music.data.repository.MusicRepository
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import java.io.File
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-way push of local state into the backup folder. Progress bands are 0.05 to 0.10 for setup,
 * 0.12 to 0.20 for deletes, 0.22 and 0.32 for JSON, 0.38 to 0.55 for images, 0.55 to 0.97 for
 * audio, then 1.0. Runs on Dispatchers.IO because the Drive client calls block.
 */
suspend fun GoogleDriveSyncManager.syncAllToDrive(
    context: Context,
    drive: Drive,
    onProgress: (progress: Float, message: String) -> Unit
) = withContext(Dispatchers.IO) {
    // 1. Fetch or create "Brivonor Backup" folder in Drive
    onProgress(0.05f, "Locating 'Brivonor Backup' folder in Google Drive...")
    val folderId = GoogleDriveSyncManager.getOrCreateBackupFolder(drive, "Brivonor Backup")

    // 2. Fetch existing Drive files directory map
    onProgress(0.10f, "Fetching remote Google Drive manifest...")
    // The map is keyed by remote file name, as the remove(meta.name) call below relies on. It is
    // mutated during the delete pass, so later reconcile calls see the pruned listing.
    val remoteFilesMap = GoogleDriveSyncManager.fetchRemoteManifest(drive, folderId)

    // 3. Extract embedded cover art from audio metadata to local storage
    GoogleDriveSyncManager.ensureEmbeddedCoverArtExtracted(context)

    // 4. Collect desired local active files map
    val activeSongs = MusicRepository.songs.value.filterNot { CloudBackupManager.isTrialSong(it) }
    // Trial songs are left out of activeSongs. Their cover and audio files are therefore neither
    // uploaded nor protected from remote deletion.
    val activePlaylists = MusicRepository.customPlaylists.value.filter {
        CloudBackupManager.isPlaylistSyncable(it)
    }
    val activeArtists = MusicRepository.getArtists()
    val activeArtistImages = MusicRepository.artistImages.value

    // Delete unreferenced local media files before syncing
    PersistentStorageManager.cleanupOrphanedMediaFiles(
        context = context,
        songs = activeSongs,
        playlists = activePlaylists,
        artistImages = activeArtistImages
    )

    // Desired local files to push to Drive
    val desiredImageFiles = mutableMapOf<String, File>()
    // Both desired maps are keyed by bare file name. Two local files with the same name collapse
    // to one entry, and the last one added wins. References that resolveExistingLocalFile returns
    // null for are skipped.
    activeSongs.forEach { song ->
        GoogleDriveSyncManager.resolveExistingLocalFile(context, song.coverArtUrl)?.let {
            desiredImageFiles[it.name] = it
        }
    }
    activePlaylists.forEach { playlist ->
        GoogleDriveSyncManager.resolveExistingLocalFile(context, playlist.coverArtUrl)?.let {
            desiredImageFiles[it.name] = it
        }
    }
    activeArtistImages.values.forEach { imgUrl ->
        GoogleDriveSyncManager.resolveExistingLocalFile(context, imgUrl)?.let {
            desiredImageFiles[it.name] = it
        }
    }
    // Artist images come from both artistImages values and each artist's imageUrl. A file
    // referenced by both is still stored only once because of the name key.
    activeArtists.forEach { artist ->
        GoogleDriveSyncManager.resolveExistingLocalFile(context, artist.imageUrl)?.let {
            desiredImageFiles[it.name] = it
        }
    }

    val desiredAudioFiles = mutableMapOf<String, File>()
    // Audio is collected only from each remaining song's mediaUrl.
    activeSongs.forEach { song ->
        GoogleDriveSyncManager.resolveExistingLocalFile(context, song.mediaUrl)?.let {
            desiredAudioFiles[it.name] = it
        }
    }

    // 5. Identify and DELETE orphaned files from Google Drive
    val desiredRemoteFileNames = mutableSetOf<String>().apply {
        // The three JSON names are always in the wanted set. They are never treated as orphans,
        // even before they are rewritten below.
        add("settings_backup.json")
        add("parameters.json")
        add("brivonor_cloud_backup.json")
        addAll(desiredImageFiles.keys)
        addAll(desiredAudioFiles.keys)
    }

    // Any remote entry whose name is missing from the set is deleted. This includes files in the
    // folder that this code never uploaded.
    val orphanedRemoteFiles = remoteFilesMap.values.filter { it.name !in desiredRemoteFileNames }
    if (orphanedRemoteFiles.isNotEmpty()) {
        // Progress spreads over the orphans by position. With 4 orphans it reports 0.14, 0.16,
        // 0.18 and 0.20.
        orphanedRemoteFiles.forEachIndexed { index, meta ->
            val progress = 0.12f + (0.08f * (index + 1) / orphanedRemoteFiles.size)
            onProgress(progress, "Removing deleted file from Drive: ${meta.name}...")
            try {
                Log.i("DriveSync", "DELETING orphaned remote file '${meta.name}' (ID: ${meta.id})")
                drive.files().delete(meta.id).execute()
                // The entry is dropped only after Drive confirms the delete. On failure it stays
                // in the map, and the loop moves on to the next orphan.
                remoteFilesMap.remove(meta.name)
            } catch (e: Exception) {
                Log.w("DriveSync", "Failed to delete orphaned remote file '${meta.name}' (${meta.id})", e)
            }
        }
    }

    // 6. Sync JSON Configurations
    onProgress(0.22f, "Syncing app settings & Equalizer (settings_backup.json)...")
    // The settings JSON is serialized once with 2-space indent. The MD5 is computed over the exact
    // bytes that are uploaded, so the hash and the content always match.
    val settingsJsonStr = CloudBackupManager.buildSettingsParametersJson(context).toString(2)
    val settingsBytes = settingsJsonStr.toByteArray(Charsets.UTF_8)
    val settingsMd5 = GoogleDriveSyncManager.computeBytesMd5(settingsBytes)
    
    GoogleDriveSyncManager.reconcileWithRemote(
        drive = drive,
        folderId = folderId,
        remoteManifest = remoteFilesMap,
        localFileName = "settings_backup.json",
        mimeType = "application/json",
        localMd5 = settingsMd5,
        mediaContent = ByteArrayContent("application/json", settingsBytes)
    )

    // Sync the same settings content as parameters.json
    GoogleDriveSyncManager.reconcileWithRemote(
        drive = drive,
        folderId = folderId,
        remoteManifest = remoteFilesMap,
        localFileName = "parameters.json",
        mimeType = "application/json",
        localMd5 = settingsMd5,
        mediaContent = ByteArrayContent("application/json", settingsBytes)
    )

    onProgress(0.32f, "Syncing songs, artists & playlists manifest (brivonor_cloud_backup.json)...")
    // The library manifest is hashed and uploaded the same way as the settings, under its own
    // name.
    val backupJsonStr = CloudBackupManager.buildBackupJsonString(context)
    val backupBytes = backupJsonStr.toByteArray(Charsets.UTF_8)
    val backupMd5 = GoogleDriveSyncManager.computeBytesMd5(backupBytes)
    
    GoogleDriveSyncManager.reconcileWithRemote(
        drive = drive,
        folderId = folderId,
        remoteManifest = remoteFilesMap,
        localFileName = "brivonor_cloud_backup.json",
        mimeType = "application/json",
        localMd5 = backupMd5,
        mediaContent = ByteArrayContent("application/json", backupBytes)
    )

    // 7. Sync Cover Art Images
    val totalImages = desiredImageFiles.size
    // With no images, progress jumps straight to 0.55, where the audio band starts.
    if (totalImages == 0) {
        onProgress(0.55f, "No local cover art images to sync...")
    } else {
        // With 10 images, progress reports 0.397, 0.414, and so on up to 0.55.
        desiredImageFiles.values.forEachIndexed { index, file ->
            val progress = 0.38f + (0.17f * (index + 1) / totalImages)
            onProgress(progress, "Syncing cover art ${index + 1} of $totalImages: ${file.name}")
            
            try {
                val ext = file.extension.lowercase()
                // The extension is lowercased first, so COVER.PNG maps to image/png. Any other
                // extension is labelled image/jpeg.
                val mimeType = when (ext) {
                    "png" -> "image/png"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
                
                val localMd5 = GoogleDriveSyncManager.computeFileMd5(file)
                val mediaContent = FileContent(mimeType, file)
                
                GoogleDriveSyncManager.reconcileWithRemote(
                    drive = drive,
                    folderId = folderId,
                    remoteManifest = remoteFilesMap,
                    localFileName = file.name,
                    mimeType = mimeType,
                    localMd5 = localMd5,
                    mediaContent = mediaContent
                )
            } catch (e: Exception) {
                // A failed image is only logged. The sync carries on and can still finish
                // successfully.
                Log.e("DriveSync", "Error syncing image ${file.name}", e)
            }
        }
    }

    // 8. Sync audio files
    val totalAudios = desiredAudioFiles.size
    // With no audio, progress reports 0.95 then 1.0 and returns. The failed-track check below is
    // never reached.
    if (totalAudios == 0) {
        onProgress(0.95f, "No local audio files to upload. Finishing sync...")
        onProgress(1.0f, "Backup completed successfully!")
        return@withContext
    }

    val failedAudios = mutableListOf<String>()
    // Progress spreads over the tracks by position. With 4 tracks it reports 0.655, 0.76, 0.865
    // and 0.97.
    desiredAudioFiles.values.forEachIndexed { index, file ->
        val progress = 0.55f + (0.42f * (index + 1) / totalAudios)
        onProgress(progress, "Syncing track ${index + 1} of $totalAudios: ${file.name}")

        try {
            val ext = file.extension.lowercase()
            // mp3 and any unlisted extension fall through to audio/mpeg.
            val mimeType = when (ext) {
                "m4a" -> "audio/mp4"
                "flac" -> "audio/flac"
                "ogg" -> "audio/ogg"
                "wav" -> "audio/wav"
                else -> "audio/mpeg"
            }

            val localMd5 = GoogleDriveSyncManager.computeFileMd5(file)
            val mediaContent = FileContent(mimeType, file)

            GoogleDriveSyncManager.reconcileWithRemote(
                drive = drive,
                folderId = folderId,
                remoteManifest = remoteFilesMap,
                localFileName = file.name,
                mimeType = mimeType,
                localMd5 = localMd5,
                mediaContent = mediaContent
            )
        } catch (e: Exception) {
            Log.e("DriveSync", "Error syncing audio track ${file.name}", e)
            // The failure is recorded and the loop continues, so one bad track does not stop the
            // others from uploading.
            failedAudios.add(file.name)
        }
    }
    if (failedAudios.isNotEmpty()) {
        // The throw happens only after every track has been attempted, so the 1.0 progress call is
        // skipped. For example, the message reads "Failed to upload 2 of 5 track(s): a.mp3,
        // b.flac", and the exception propagates out of withContext to the caller.
        throw IllegalStateException("Failed to upload ${failedAudios.size} of $totalAudios track(s): ${failedAudios.joinToString()}")
    }

    // This point is reached only when every audio reconcile call returned without an exception.
    onProgress(1.0f, "Backup completed successfully!")
}
