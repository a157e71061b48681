/*
 * Uploads content under a given name into a Drive folder on the IO dispatcher and returns that
 * file's id, or an empty string if the name has no entry afterward.
 */
package com.brivonor.music.data.manager

import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.services.drive.Drive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GoogleDriveSyncManager.upsertFile(
    drive: Drive,
    rootId: String,
    name: String,
    mimeType: String,
    content: AbstractInputStreamContent,
): String = withContext(Dispatchers.IO) {
    // The folder is listed afresh on each call, keyed by file name.
    val remoteMap = GoogleDriveSyncManager.fetchRemoteManifest(drive, rootId)
    // forceUpdate is true and no local checksum is given.
    GoogleDriveSyncManager.reconcileWithRemote(
        drive = drive,
        folderId = rootId,
        remoteManifest = remoteMap,
        localFileName = name,
        mimeType = mimeType,
        localMd5 = "",
        mediaContent = content,
        forceUpdate = true
    )
    // reconcileWithRemote records the created or updated file in remoteMap, so its id is read
    // from there.
    remoteMap[name]?.id ?: ""
}
