/*
 * Immutable snapshot of a cloud sync's activity, progress, status message and completion.
 */
package com.brivonor.music.shared.data.manager

data class CloudSyncState(
    val isSyncing: Boolean = false,
    val progress: Float = 0f,
    val statusMessage: String = "",
    val isCompleted: Boolean = false
)
