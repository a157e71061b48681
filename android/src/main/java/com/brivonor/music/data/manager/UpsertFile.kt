package com.brivonor.music.data.manager

import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.services.drive.Drive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO because the Drive client calls block.
 */
suspend fun upsertFile(
    drive: Drive,
    rootId: String,
    name: String,
    mimeType: String,
    content: AbstractInputStreamContent,
): String = withContext(Dispatchers.IO) {
    val remoteMap = GoogleDriveSyncManager.fetchRemoteManifest(drive, rootId)
    GoogleDriveSyncManager.reconcileWithRemote(
        driveService = drive,
        rootId = rootId,
        remoteMap = remoteMap,
        fileName = name,
        mimeType = mimeType,
        uniquePath = "",
        incomingContent = content,
        forceUpdateMetadataOnly = true
    )
    // The id comes from the manifest fetched before reconciling, and an empty string is returned
    // when that manifest has no entry for name.
    remoteMap[name]?.id ?: ""
}
