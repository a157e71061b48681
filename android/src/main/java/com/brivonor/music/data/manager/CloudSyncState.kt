/*
 * Holds the cloud sync progress, status text and completion flags.
 */
package com.brivonor.music.data.manager

data class CloudSyncState(
    val isSyncing: Boolean = false,
    val progress: Float = 0f,
    val statusMessage: String = "",
    val isCompleted: Boolean = false
)
