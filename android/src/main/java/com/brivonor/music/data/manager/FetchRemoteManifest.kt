package com.brivonor.music.data.manager

import android.util.Log
import com.google.api.services.drive.Drive

/**
 * Builds a name-to-metadata map of one folder's non-trashed files. Because results come newest
 * first, the first file seen for each name is the one kept.
 */
fun GoogleDriveSyncManager.fetchRemoteManifest(
    drive: Drive,
    folderId: String
): LinkedHashMap<String, GoogleDriveSyncManager.RemoteDriveFileMetadata> {
    val manifest = LinkedHashMap<String, GoogleDriveSyncManager.RemoteDriveFileMetadata>()
    var pageToken: String? = null
    val q = "'$folderId' in parents and trashed = false"

    do {
        val list = drive.files().list()
            .setQ(q)
            .setSpaces("drive")
            .setPageSize(1000)
            .setPageToken(pageToken)
            .setOrderBy("modifiedTime desc")
            .setFields("nextPageToken, files(id, name, mimeType, md5Checksum, size, modifiedTime, appProperties)")
            .execute()

        // Files with no name are skipped. Later files with an already-seen name are older copies
        // and get deleted.
        list.files?.forEach { file ->
            val name = file.name ?: return@forEach
            if (!manifest.containsKey(name)) {
                manifest[name] = GoogleDriveSyncManager.RemoteDriveFileMetadata(
                    id = file.id,
                    name = name,
                    mimeType = file.mimeType ?: "application/octet-stream",
                    md5Checksum = file.md5Checksum ?: "",
                    size = file.getSize() ?: -1L,
                    modifiedTime = file.modifiedTime?.value ?: 0L,
                    appProperties = file.appProperties ?: emptyMap()
                )
            } else {
                try {
                    Log.i("DriveSync", "Deleting duplicate remote file '${name}' (ID: ${file.id})")
                    drive.files().delete(file.id).execute()
                } catch (e: Exception) {
                    Log.w("DriveSync", "Failed to delete duplicate remote file '${name}' (${file.id})", e)
                }
            }
        }
        // Paging stops when the token is null or blank.
        pageToken = list.nextPageToken
    } while (!pageToken.isNullOrBlank())

    return manifest
}
