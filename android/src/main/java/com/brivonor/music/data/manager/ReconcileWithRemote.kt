package com.brivonor.music.data.manager

import android.util.Log
import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File

fun GoogleDriveSyncManager.reconcileWithRemote(
    remoteManifest: MutableMap<String, GoogleDriveSyncManager.RemoteDriveFileMetadata>,
    localFileName: String,
    localMd5: String,
    forceUpdate: Boolean = false,
    drive: Drive,
    mediaContent: AbstractInputStreamContent,
    mimeType: String,
    folderId: String
): GoogleDriveSyncManager.DifferentialSyncAction {
    val existing = remoteManifest[localFileName]
    val appProps = if (localMd5.isNotBlank()) {
        mapOf("localMd5" to localMd5)
    } else emptyMap()

    if (existing != null) {
        // Falls back to the hash stored in appProperties when Drive reports no md5Checksum.
        val remoteMd5 = existing.md5Checksum.ifBlank { existing.appProperties["localMd5"] ?: "" }
        // Upload is skipped only when neither side's hash is blank, the two match ignoring case,
        // and no update is forced. A blank hash always re-uploads.
        val skip = !forceUpdate && localMd5.isNotBlank() && remoteMd5.isNotBlank() && remoteMd5.equals(localMd5, ignoreCase = true)

        if (skip) {
            Log.d("DriveSync", "SKIPPED unchanged file '$localFileName' (MD5: $localMd5)")
            return GoogleDriveSyncManager.DifferentialSyncAction.SKIPPED
        } else {
            Log.i("DriveSync", "UPDATING modified file '$localFileName' in place (ID: ${existing.id})")
            val fileMetadata = File().apply {
                setName(localFileName)
                if (appProps.isNotEmpty()) {
                    setAppProperties(appProps)
                }
            }
            // Updating by ID keeps the file's existing parent and ID instead of making a new copy.
            val updated = drive.files().update(existing.id, fileMetadata, mediaContent)
                .setFields("id, name, mimeType, md5Checksum, size, modifiedTime, appProperties")
                .apply {
                    // Direct upload sends the content in one request rather than a resumable
                    // session.
                    mediaHttpUploader?.setDirectUploadEnabled(true)
                }
                .execute()
            
            // Missing response fields fall back to local values so the manifest entry stays
            // filled.
            val metadata = GoogleDriveSyncManager.RemoteDriveFileMetadata(
                id = updated.id,
                name = updated.name ?: localFileName,
                mimeType = updated.mimeType ?: mimeType,
                md5Checksum = updated.md5Checksum ?: localMd5,
                size = updated.getSize() ?: -1L,
                modifiedTime = updated.modifiedTime?.value ?: System.currentTimeMillis(),
                appProperties = updated.appProperties ?: appProps
            )
            // The manifest is updated so later calls in the same pass compare against this upload.
            remoteManifest[localFileName] = metadata
            return GoogleDriveSyncManager.DifferentialSyncAction.UPDATED
        }
    } else {
        Log.i("DriveSync", "CREATING new file '$localFileName' in folder $folderId")
        val fileMetadata = File().apply {
            setName(localFileName)
            setParents(listOf(folderId))
            if (appProps.isNotEmpty()) {
                setAppProperties(appProps)
            }
        }
        val created = drive.files().create(fileMetadata, mediaContent)
            .setFields("id, name, mimeType, md5Checksum, size, modifiedTime, appProperties")
            .apply {
                mediaHttpUploader?.setDirectUploadEnabled(true)
            }
            .execute()
            
        val metadata = GoogleDriveSyncManager.RemoteDriveFileMetadata(
            id = created.id,
            name = created.name ?: localFileName,
            mimeType = created.mimeType ?: mimeType,
            md5Checksum = created.md5Checksum ?: localMd5,
            size = created.getSize() ?: -1L,
            modifiedTime = created.modifiedTime?.value ?: System.currentTimeMillis(),
            appProperties = created.appProperties ?: appProps
        )
        // Recording the new file prevents a second create for the same name in this pass.
        remoteManifest[localFileName] = metadata
        return GoogleDriveSyncManager.DifferentialSyncAction.CREATED
    }
}
