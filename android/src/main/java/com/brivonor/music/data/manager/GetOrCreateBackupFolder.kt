package com.brivonor.music.data.manager

import android.util.Log
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File

fun GoogleDriveSyncManager.getOrCreateBackupFolder(drive: Drive, folderName: String): String {
    // Backslashes are escaped before quotes so the quote escapes are not doubled, e.g. O'Brien
    // becomes O\'Brien inside the query literal.
    val sanitized = folderName.replace("\\", "\\\\").replace("'", "\\'")
    // This matches folders of this name anywhere in the drive, not under a specific parent.
    val q = "mimeType = 'application/vnd.google-apps.folder' and name = '$sanitized' and trashed = false"
    
    val result = drive.files().list()
        .setQ(q)
        .setSpaces("drive")
        .setFields("files(id, name, modifiedTime)")
        .setOrderBy("modifiedTime desc")
        .execute()
    
    val files = result.files ?: emptyList()
    
    return if (files.isNotEmpty()) {
        // Newest-modified folder wins, and every older match is deleted. A failed delete is logged
        // and skipped.
        val mainFolder = files.first()
        Log.i("DriveSync", "Found existing backup folder '$folderName' (ID: ${mainFolder.id})")
        
        // Cleanup duplicate folders if there are more than one
        if (files.size > 1) {
            for (i in 1 until files.size) {
                val dup = files[i]
                try {
                    Log.i("DriveSync", "Removing duplicate backup folder ID: ${dup.id}")
                    drive.files().delete(dup.id).execute()
                } catch (e: Exception) {
                    Log.w("DriveSync", "Failed to remove duplicate folder ${dup.id}", e)
                }
            }
        }
        mainFolder.id
    } else {
        Log.i("DriveSync", "Creating new backup folder '$folderName'...")
        // No parent is set, so the folder is created at the drive root.
        val folderMetadata = File().apply {
            setName(folderName)
            setMimeType("application/vnd.google-apps.folder")
        }
        val newFolder = drive.files().create(folderMetadata)
            .setFields("id")
            .execute()
        Log.i("DriveSync", "Created folder '$folderName' (ID: ${newFolder.id})")
        newFolder.id
    }
}
